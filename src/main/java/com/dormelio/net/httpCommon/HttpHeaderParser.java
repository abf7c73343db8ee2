package com.dormelio.net.httpCommon;

import com.dormelio.net.NetDebug;
import com.dormelio.util.Debug;
import com.dormelio.util.HttpHeaders;
import com.dormelio.util.HttpResponse;
import com.dormelio.util.I18n;
import com.sun.java.util.collections.HashMap;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Part of a light-weight HTTP client for proxy operations.  This class
 * is used exclusively to parse the HTTP headers involved in
 * authentication with an HTTP proxy.
 */
public class HttpHeaderParser
{
    // delimiters are returned as tokens; quoted strings are assembled by the parser
    private static final String AUTH_DELIMS = " \t,=\"\\";
    // states
    private static final byte ST_SCHEME = 1; // scheme

    private static final byte ST_PARAM_NAME = 2; // next parameter name expected
    private static final byte ST_EQUALS = 3; // need, incl. = or end
    private static final byte ST_PARAM_VALUE = 4; // expecting param value
    private static final byte ST_NEXT_PARAM = 5; // after param value
    /**
     * After a comma the next word may be either a parameter name or a new scheme; the token that
     * follows it decides.
     */
    private static final byte ST_AMBIG_NAME = 6; // after comma: param name or new scheme
    private static final byte ST_AMBIG_SEP = 7; // comma and name met, need ws|=
    private static final byte ST_COMMA = 8; // need comma to continue auth
    // The private internationalization object
    private static I18n i18n = new I18n(HttpHeaderParser.class);

    /**
     * This class contains only static methods and is not meant to be instantiated.
     */
    private HttpHeaderParser()
    {
    }

    /**
     * Parses the Proxy-Authenticate header of the response and passes each
     * scheme found to the handler, until the handler accepts one.
     *
     * @param resp    the HTTP network response message.
     * @param handler to receive the parsed scheme(s).
     * @throws IOException if authentication header is missing or has invalid parameters.
     */
    public static void parseAuth(NetHttpResponse resp, AuthenticateHandler handler)
            throws IOException
    {
        String auth = ((HttpHeaders) resp).getHeader("Proxy-Authenticate");

        if (auth == null) {
            throw new IOException(i18n.getString("ProxyAuthenticateParser.noAuthHeader", ((HttpResponse) resp).toString()));
        }
        if (NetDebug.HTTP_AUTH_PARSE.show()) {
            Debug.message(HttpHeaderParser.class, "parseAuth", "parsing '" + auth + "'");
        }

        // do the parsing
        StringTokenizer parser = new StringTokenizer(auth, AUTH_DELIMS, true);
        byte state = ST_SCHEME;
        String token;

        // used in the parser;
        boolean isDelimiter = false;
        // One exception is built up front and thrown from whichever state fails.
        IOException ex = new IOException("Authorization parse error");
        String scheme = null;
        String argName = null;
        String argValue = null;
        String ambiguous = null;
        HashMap args = null;
        HashMap params = new HashMap();
        boolean escaped = false;
        boolean quoted = false;

        while (parser.hasMoreTokens()) {
            token = parser.nextToken();
            if (NetDebug.HTTP_AUTH_PARSE.show()) {
                Debug.message(HttpHeaderParser.class, "parseAuth", "token='" + token + "', state=" + state);
            }
            // Delimiters come back as single-character tokens and word tokens contain no delimiter
            // characters, so indexOf tells the two apart.
            isDelimiter = (AUTH_DELIMS.indexOf(token) >= 0);

            switch (state) {
                case ST_SCHEME:
                    // could do with smarter treatment of linear whitespace (LWS)
                    if (isDelimiter) {
                        // Leading whitespace is skipped; any other delimiter before the scheme
                        // name is an error.
                        if (!(token.equals(" ") || token.equals("\t"))) {
                            throw ex;
                        }
                    }
                    else { // legal scheme token
                        // Scheme names are lowercased so handlers can compare them against
                        // lowercase names.
                        scheme = token.toLowerCase();
                        args = new HashMap();
                        state = ST_PARAM_NAME;
                    }

                    break;

                case ST_PARAM_NAME:
                    if (!isDelimiter) { // legal param name
                        argName = token;
                        state = ST_EQUALS;
                    }
                    else {
                        // A comma straight after the scheme ends it with no parameters; a handler
                        // returning false has accepted the scheme and parsing stops.
                        if (token.equals(",")) {
                            if (!handler.scheme(scheme, args)) {
                                return;
                            }
                            state = ST_SCHEME;
                        }
                        else if (!(token.equals(" ") || token.equals("\t"))) {
                            throw ex;
                        }
                    }

                    break;

                case ST_EQUALS:
                    if (token.equals("=")) {
                        argValue = "";
                        state = ST_PARAM_VALUE;
                    }
                    else if (token.equals(",")) {
                        // A bare word followed by a comma is kept under the empty key, e.g.
                        // "Negotiate abc," gives {"": "abc"}.
                        args.put("", argName);
                        if (!handler.scheme(scheme, args)) {
                            return;
                        }
                        state = ST_SCHEME;
                    }
                    else { // error
                        throw ex;
                    }

                    break;

                case ST_PARAM_VALUE:
                    // add the token to the param value
                    if (escaped) {
                        argValue += token;
                        escaped = false;
                    }
                    else if (quoted) {
                        // Quoted text is joined token by token, so spaces and commas inside the
                        // quotes are kept.
                        if (token.equals("\"")) {
                            quoted = false;
                            state = ST_NEXT_PARAM;
                        }
                        else if (token.equals("\\")) {
                            // The token after a backslash is appended as it is, even a quote.
                            escaped = true;
                        }
                        else {
                            argValue += token;
                        }
                    }
                    else if (token.equals("\"")) {
                        quoted = true;
                    }
                    else if (token.equals("=")) {
                        // A second '=' is allowed only as padding on a bare first word, e.g. "NTLM
                        // abc==" stores "abc==" under the empty key.
                        if (args.isEmpty()) {
                            args.put("", argName + "==");
                            // scheme end
                            if (!handler.scheme(scheme, args)) {
                                return;
                            }
                            state = ST_COMMA;
                        }
                        else {
                            throw ex;
                        }
                    }
                    else if (token.equals(",")) {
                        // scheme end
                        if (args.isEmpty()) {
                            args.put("", argName + "=");
                            if (!handler.scheme(scheme, args)) {
                                return;
                            }
                            state = ST_SCHEME;
                        }
                        else {
                            throw ex;
                        }
                    }
                    else if (isDelimiter) {
                        throw ex;
                    }
                    else {
                        // An unquoted value is exactly one token.
                        argValue = token;
                        state = ST_NEXT_PARAM;
                    }

                    break;

                case ST_NEXT_PARAM:
                    // can get here on the strength of a token or quoted value
                    args.put(argName.toLowerCase(), argValue);
                    argName = null;
                    argValue = null;

                    // Only a comma may follow a value; whitespace there throws.
                    if (token.equals(",")) {
                        state = ST_AMBIG_NAME;
                    }
                    else { // not something predicted - fuss
                        throw ex;
                    }

                    break;

                case ST_AMBIG_NAME:
                    if (!isDelimiter) {
                        ambiguous = token;
                        state = ST_AMBIG_SEP;
                    }
                    else if (!(token.equals(" ") || token.equals("\t"))) {
                        throw ex;
                    }

                    break;

                case ST_AMBIG_SEP:
                    // "name=" continues the current scheme; "name" followed by whitespace starts a
                    // new scheme, and the finished one is first offered to the handler.
                    if (token.equals("=")) {
                        // next param
                        argName = ambiguous;
                        argValue = "";
                        ambiguous = null;
                        state = ST_PARAM_VALUE;
                    }
                    else if (token.equals(" ") || token.equals("\t")) {
                        // new scheme
                        if (!handler.scheme(scheme, args)) {
                            return;
                        }
                        scheme = ambiguous.toLowerCase();
                        ambiguous = null;
                        args = new HashMap();
                        state = ST_PARAM_NAME;
                    }
                    else if (token.equals(",")) {
                        // "name," is a new scheme with no parameters
                        if (!handler.scheme(scheme, args)) {
                            return;
                        }
                        if (!handler.scheme(ambiguous.toLowerCase(), new HashMap())) {
                            return;
                        }
                        ambiguous = null;
                        state = ST_SCHEME;
                    }
                    else {
                        throw ex;
                    }

                    break;

                case ST_COMMA:
                    // After a padded bare word, the next scheme must follow a comma.
                    if (token.equals(",")) {
                        state = ST_SCHEME;
                    }
                    else {
                        throw ex;
                    }

                    break;
            }
        }

        // tidy up final params, if any
        switch (state) {
            // A trailing "Basic abc=" gives {"": "abc="}; an empty value after other parameters
            // throws.
            case ST_PARAM_VALUE: // okay to tolerate empty value
                if (args.isEmpty()) {
                    args.put("", argName + "=");
                }
                else {
                    throw ex;
                }

                break;

            case ST_EQUALS: // params ending with name but no argvalue
                args.put("", argName);
                break;

            case ST_NEXT_PARAM: // either param name or scheme
                args.put(argName.toLowerCase(), argValue);
                break;

            case ST_AMBIG_SEP: // bare scheme name after parameters
                if (!handler.scheme(scheme, args)) {
                    return;
                }
                scheme = ambiguous.toLowerCase();
                args = new HashMap();
                break;

            // A lone scheme name such as "Basic" ends here with empty args.
            case ST_PARAM_NAME:
            case ST_COMMA: // all legal
                break;

            default: // bad mojo
                // Empty input, a trailing comma, or an unterminated quote ends in a state that is
                // rejected here.
                throw ex;
        }

        // final scheme call
        handler.scheme(scheme, args);
    }

    /**
     * Parses an authentication-info header to obtain information such as the
     * next nonce for digest authentication.
     *
     * @param value the header info.
     * @return a HashMap containing the info.
     * @throws IOException if parsing error occurs.
     */
    public static HashMap parseArgList(String value)
            throws IOException
    {
        // do the parsing
        StringTokenizer parser = new StringTokenizer(value, AUTH_DELIMS, true);
        String token;
        HashMap args = new HashMap();
        // There is no scheme token in this header, so parsing starts at a parameter name.
        byte state = ST_PARAM_NAME;
        boolean isDelimiter = false;
        String argName = null;
        String argValue = null;
        boolean escaped = false;
        boolean quoted = false;
        IOException ex = new IOException("Header parse error");

        while (parser.hasMoreTokens()) {
            token = parser.nextToken();
            isDelimiter = (AUTH_DELIMS.indexOf(token) >= 0);

            switch (state) {
                case ST_PARAM_NAME:
                    if (!isDelimiter) { // legal param name
                        // Names are lowercased as they are read here, rather than when stored.
                        argName = token.toLowerCase();
                        state = ST_EQUALS;
                    }
                    else if (!(token.equals(" ") || token.equals("\t"))) {
                        throw ex;
                    }

                    break;

                case ST_EQUALS:
                    if (token.equals("=")) {
                        argValue = "";
                        state = ST_PARAM_VALUE;
                    }
                    else { // error
                        throw ex;
                    }

                    break;

                case ST_PARAM_VALUE:
                    // add the token to the param value
                    if (escaped) {
                        argValue += token;
                        escaped = false;
                    }
                    else if (quoted) {
                        if (token.equals("\"")) {
                            quoted = false;
                            state = ST_NEXT_PARAM;
                        }
                        else if (token.equals("\\")) {
                            escaped = true;
                        }
                        else {
                            argValue += token;
                        }
                    }
                    else if (token.equals("\"")) {
                        quoted = true;
                    }
                    else if (isDelimiter) {
                        throw ex;
                    }
                    else {
                        argValue = token;
                        state = ST_NEXT_PARAM;
                    }

                    break;

                case ST_NEXT_PARAM:
                    args.put(argName, argValue);
                    argName = null;
                    argValue = null;
                    if (token.equals(",")) {
                        state = ST_PARAM_NAME;
                    }
                    else { // not something predicted - fuss
                        throw ex;
                    }

                    break;
            }
        }
        // tidy up final params
        if (state == ST_NEXT_PARAM) {
            args.put(argName, argValue);
        }
        else {
            throw ex;
        }

        return args;
    }
}
