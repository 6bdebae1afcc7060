package com.seldabex.ws.core.user;

import com.seldabex.authentication.ApplicationGrantedAuthority;
import com.seldabex.authentication.AuctionMembershipGrantedAuthority;
import com.seldabex.authentication.Authentication;
import com.seldabex.authentication.AuthenticationException;
import com.seldabex.authentication.AuthenticationManager;
import com.seldabex.authentication.GrantedAuthority;
import com.seldabex.authentication.providers.UsernamePasswordAuthenticationToken;
import com.seldabex.authentication.userdetails.User;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * This filter clears the current user's ThreadLocal variable
 * once the request passes through. It also sets the authentication manager in a
 * ThreadLocal variable once the request enters the filter.
 * 
 * Optionally, you can enable authentication and authorization abstractions in
 * this filter using the init parameters for the filter being instantiated
 * within the containing container. See documentation for init parameter
 * constants below.
 * 
 * 
 */
public class UserFilter implements Filter {
    // CURRENT_AUTH holds the authenticated user for the current thread.
    public static final ThreadLocal CURRENT_AUTH = new ThreadLocal();

    /**
     * Set at the start of every doFilter and cleared when the request leaves the filter, so code
     * on the request thread can reach the manager.
     */
    public static final ThreadLocal AUTH_MANAGER = new ThreadLocal();

    /**
     * Boolean parameter (TRUE|FALSE) determines if the user must authenticate
     * themselves via HTTP Basic Authentication Header before they are allowed
     * to access the service.
     * 
     * Default is false, no authentication required.
     */
    public static final String ENABLE_AUTH_CHALLENGE = "EnableBasicAuthChallenge";

    /**
     * Only has an effect when EnableBasicAuthChallenge is also true. If it is false, any non-empty
     * authorization header is accepted without checking credentials.
     */
    public static final String ENABLE_AUTH_ESTABLISH_USER = "EnableBasicAuthEstablishUser";
    private static final String AUTHENTICATION_MANAGER = "authenticationManager";
    /**
     * The servlet API matches header names case-insensitively, so the lower-case name also finds
     * "Authorization".
     */
    private static final String BASIC_AUTH_CLIENT_REQUEST_HEADER = "authorization";
    private static final String BASIC_AUTH_SERVER_RESPONSE_HEADER = "WWW-Authenticate";
    /**
     * The leading space is needed because this is appended directly after "BASIC", giving BASIC
     * Realm="Example-WSCF".
     */
    private static final String BASIC_AUTH_REALM = " Realm=\"Example-WSCF\"";

    // initialization parameters
    boolean authChallenge = false;
    boolean establishUser = false;

    private FilterConfig filterConfig;

    private static final Logger LOG = Logger.getLogger(UserFilter.class);

    public void init(final FilterConfig filterConfigValue) {
        filterConfig = filterConfigValue;
        if (filterConfig != null)
            LOG.debug("init filter");
        Enumeration initParams = filterConfig.getInitParameterNames();

        /** Retrieve the values of the initialization parameters **/
        if (initParams != null) {
            LOG.debug("initParams present");

            // retrieve ENABLE_AUTH_CHALLENGE init parameter
            String enableAuthChallenge = filterConfig
                    .getInitParameter(ENABLE_AUTH_CHALLENGE);
            // Boolean.valueOf yields true only for "true" in any case. A missing parameter (null)
            // or any other value leaves the flag false.
            authChallenge = Boolean.valueOf(enableAuthChallenge)
                    .booleanValue();

            // retrieve ENABLE_AUTH_ESTABLISH_USER init parameter
            String enableAuthEstablishUser = filterConfig
                    .getInitParameter(ENABLE_AUTH_ESTABLISH_USER);
            establishUser = Boolean.valueOf(enableAuthEstablishUser)
                    .booleanValue();
        }

        LOG.debug("authChallenge = " + authChallenge);
        LOG.debug("establishUser = " + establishUser);
    }

    /**
     * Replaces the config without re-reading the two flags, which are read only in init.
     */
    public void setFilterConfig(final FilterConfig filterConfigValue) {
        filterConfig = filterConfigValue;
    }

    public FilterConfig getFilterConfig() {
        return (filterConfig);
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest sRequest, ServletResponse sResponse,
            final FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) sRequest;
        HttpServletResponse response = (HttpServletResponse) sResponse;
        LOG.debug("doFilter invoked");

        // set comparison / authentication manager for this thread to work
        // against
        AUTH_MANAGER.set(getAuthenticationManager());

        // Handle authentication challenge (optional feature).
        if (authChallenge) {
            // here the authLine must not be null
            String authLine = request.getHeader(BASIC_AUTH_CLIENT_REQUEST_HEADER);
            LOG.debug("authLine = " + authLine);
            // An empty header is treated the same as a missing one.
            boolean allow = authLine != null && authLine.length() > 0;

            // Basic Auth Header is missing
            if (!allow) {
                // if no BASIC-AUTH header present, send error response and
                // return;
                LOG.debug("BASIC-AUTH header is missing. Returning 401 error.");
                response = failBasicAuth(response);
            } else {
                allow = isAuthorized(authLine, request.getPathInfo());
                // check if Authorized
                if (!allow) {
                    // if not authorized send error response and return;
                    response
                            .sendError(HttpServletResponse.SC_FORBIDDEN,
                                    "Not authorized to access this service.");
                }
            }
        }

        // only complete filter chain if authentication was established and user
        // is authorized.
        if (!response.isCommitted())
            completeChain(chain, request, response);
        else
            clearThreadLocals(request, response);
    }

    private void completeChain(final FilterChain chain,
            final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException,
            IOException {
        try {
            chain.doFilter(request, response);
        } catch (Throwable throwable) {
            LOG.error(throwable);
            if (throwable instanceof ServletException)
                throw (ServletException) throwable;
            else if (throwable instanceof IOException)
                throw (IOException) throwable;
            else
                sendProcessingError(throwable, response);
            return;
        } finally {
            // The finally block also runs when an exception is rethrown, so a pooled thread never
            // carries this request's user into the next request.
            clearThreadLocals(request, response);
        }
    }

    /**
     * Get the authenticationManager
     * 
     * @return the authenticationManager bean
     */
    public AuthenticationManager getAuthenticationManager() {
        // Uses the bean named "authenticationManager" in the root Spring web context.
        // getRequiredWebApplicationContext throws IllegalStateException if no root context is
        // registered.
        final WebApplicationContext ctx = WebApplicationContextUtils
                .getRequiredWebApplicationContext(filterConfig
                        .getServletContext());
        return (AuthenticationManager) ctx.getBean(AUTHENTICATION_MANAGER);
    }

    /**
     * Each request (if basic authentication is enabled) must create a
     * BASIC-AUTH header with the username and password as Base64 bytes. This
     * method re-generates the User from attempted authentication and
     * stores user in ThreadLocal for access from ApplicationContext. Returns
     * the User or null.
     */
    protected User establishUser(String authLine) {
        LOG.debug("establishUser invoked");
        User user = null;
        if (authLine != null && authLine.indexOf("Basic ") != -1) {
            authLine = authLine.substring("Basic ".length(), authLine.length());
            Base64 decoder = new Base64();
            byte[] userAndPasswordBytes = decoder.decode(authLine.getBytes());
            // Decoding uses the platform default charset.
            String userAndPassword = new String(userAndPasswordBytes);
            // Without a colon this returns null and leaves CURRENT_AUTH untouched.
            if (userAndPassword.indexOf(":") == -1)
                return user;
            // The split is at the first colon, so "a:b:c" gives username "a" and password "b:c".
            String username = userAndPassword.substring(0, userAndPassword
                    .indexOf(":"));
            String password = userAndPassword.substring(userAndPassword
                    .indexOf(":") + 1, userAndPassword.length());

            LOG.debug("username: " + username);
            UsernamePasswordAuthenticationToken authRequest = new UsernamePasswordAuthenticationToken(
                    username, password);
            Authentication authResult = null;
            try {
                authResult = getAuthenticationManager().authenticate(
                        authRequest);
                LOG
                        .debug("Authentication request for username: " + username
                                + " was " + authResult.isAuthenticated());
                user = (User) authResult.getPrincipal();
            } catch (AuthenticationException authFailedEx) {
                LOG.debug("Authentication request for username: " + username
                        + " failed: " + authFailedEx.toString());
            }

            // Set even when authentication failed, in which case CURRENT_AUTH holds null.
            CURRENT_AUTH.set(user);
        }

        return user;
    }

    /**
     * this method will do an basic-auth challenge in an effort to determine
     * whether the user trying to use this service is allowed.
     * 
     * This returns true if not authenticating, false if authenticating and user
     * is not authorized Returns a boolean indicating if a user is allowed to
     * access a resource based on group membership.
     */
    protected boolean isAuthorized(String authLine, String pathInfo) {
        LOG.debug("isAuthorized() invoked");
        User user = null;
        // With establishUser off, every request that reached here is allowed. With it on, a
        // request is allowed only when authentication succeeds and then either there is no path
        // info or the group check passes.
        boolean allow = !establishUser;

        if (establishUser) {
            user = establishUser(authLine);
            if (user != null) {
                if (pathInfo != null) {
                    allow = hasGroupPerm(user, pathInfo);
                } else {
                    allow = true;
                }
            }
        }

        return allow;
    }

    /**
     * determine whether a user is allowed to access a resource based on group
     * membership.
     */
    protected boolean hasGroupPerm(final User user, final String pathInfo) {
        boolean allow = false;

        // Empty path info is denied.
        if (user != null && pathInfo != null && pathInfo.length() > 0) {
            // load the groups the user belongs to from its authorities.

            List groups = loadAuthorities(user);

            // this will build the param value key name.
            String param = pathInfo.substring(1, pathInfo.length());

            // important step get the group params value or null
            String allowedGroupsString = filterConfig.getInitParameter(param);

            // if it's null we're not controlling access to the service.
            // so it is allowed.
            if (allowedGroupsString != null) {
                // The list is upper-cased to match the names from loadAuthorities, and tokens are
                // trimmed, so "admin, billing:admin" matches ADMIN and BILLING:ADMIN. An empty
                // value yields no tokens and denies access.
                StringTokenizer tok = new StringTokenizer(allowedGroupsString
                        .toUpperCase(), ",");

                // allow = true if we find the user in the group list.
                while (tok.hasMoreTokens() && !allow) {
                    String group = tok.nextToken().trim();
                    if (groups.contains(group))
                        allow = true;
                }
            } else {
                allow = true;
            }
        }

        // return true if no group listed for the param
        // true if the group was listed and the user is part of the group
        // false if the group was listed and the user is not part of the group

        return allow;
    }

    /**
     * Returns a list of the user's authorities and auction memberships as
     * upper-case group names.
     */
    protected List loadAuthorities(User user) {
        List groups = new ArrayList();

        if (user != null) {
            GrantedAuthority auths[] = user.getAuthorities();
            for (int i = 0; i < auths.length; i++) {
                if (auths[i] instanceof ApplicationGrantedAuthority) {
                    ApplicationGrantedAuthority aga = (ApplicationGrantedAuthority) auths[i];
                    // Application "billing" with authority "admin" becomes "BILLING:ADMIN". Other
                    // authorities are upper-cased alone, and auction memberships get the
                    // "AUCTION:" prefix.
                    String groupName = aga.getApplication().toUpperCase() + ":"
                            + aga.getAuthority().toUpperCase();
                    groups.add(groupName);
                } else {
                    groups.add(auths[i].getAuthority().toUpperCase());
                }
            }
            AuctionMembershipGrantedAuthority auctions[] = user
                    .getAuctionMemberships();
            for (int i = 0; i < auctions.length; i++) {
                String groupName = "AUCTION:"
                        + auctions[i].getAuthority().toUpperCase();
                groups.add(groupName);
            }
        }

        return groups;
    }

    /**
     * this will set the ServletResponse stream with a basic auth 401 error.
     * returns the ServletResponse stream with the basic auth 401 error.
     */
    public HttpServletResponse failBasicAuth(HttpServletResponse response)
            throws IOException {
        LOG.debug("failBasicAuth invoked");
        // The header sent is WWW-Authenticate: BASIC Realm="Example-WSCF".
        response.setHeader(BASIC_AUTH_SERVER_RESPONSE_HEADER, "BASIC"
                + BASIC_AUTH_REALM);
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED,
                "ERROR - request contains no HTTP Basic Authentication header");
        return response;
    }

    private void clearThreadLocals(ServletRequest sRequest,
            ServletResponse sResponse) {
        LOG.debug("clearThreadLocals invoked");
        CURRENT_AUTH.set(null);
        AUTH_MANAGER.set(null);
    }

    /**
     * Convert an exception to an HTML message and sends it to the servlet
     * client.
     */
    private void sendProcessingError(Throwable thr, ServletResponse response) {
        String stackTrace = getStackTrace(thr);

        // getStackTrace returns null only if writing the trace failed. In that case the raw trace
        // is printed straight to the response stream.
        if (stackTrace != null && !stackTrace.equals("")) {
            try {
                response.setContentType("text/html");
                PrintStream pts = new PrintStream(response.getOutputStream());
                PrintWriter ptw = new PrintWriter(pts);
                ptw
                        .print("<html>\n<head>\n<title>Error</title>\n</head>\n<body>\n");
                ptw
                        .print("<h1>The resource did not process correctly</h1>\n<pre>\n");
                // The trace is HTML-escaped so its text cannot break the page markup.
                ptw.print(HtmlUtils.htmlEscape(stackTrace));
                ptw.print("</pre></body>\n</html>"); //end the html
                // Closing the writer also closes the response output stream. Any exception while
                // writing the page is ignored.
                ptw.close();
                pts.close();
                response.getOutputStream().close();
            } catch (Exception ex) {
            }
        } else {
            try {
                PrintStream pts = new PrintStream(response.getOutputStream());
                thr.printStackTrace(pts);
                pts.close();
                response.getOutputStream().close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns the full printStackTrace text, including causes, or null if writing it fails.
     */
    public static String getStackTrace(Throwable thr) {
        String stackTrace = null;

        try {
            StringWriter stw = new StringWriter();
            PrintWriter ptw = new PrintWriter(stw);
            thr.printStackTrace(ptw);
            ptw.close();
            stw.close();
            stackTrace = stw.getBuffer().toString();
        } catch (Exception ex) {
        }

        return stackTrace;
    }

    public String toString() {
        StringBuffer sbf = new StringBuffer("UserFilter(");
        if (filterConfig == null)
            sbf.append(")");
        else {
            sbf.append(filterConfig);
            sbf.append(")");
        }
        return sbf.toString();
    }
}
