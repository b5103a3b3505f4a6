package com.lanritor.htmlparser;

import org.htmlparser.http.ConnectionManager;

/**
 * The parsers' connection manager: sends the cookies copied in with setCookie on later requests.
 */
public class CookieFixConnectionManager extends ConnectionManager {
}
