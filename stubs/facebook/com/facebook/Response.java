// Stand-in for the Facebook SDK's Response (sign-in service, not rebuilt): no graph data travels.
package com.facebook;

public class Response {
}
