/* Stand-in for the STS client library that 002_tokentranslators calls: only the members it calls, doing the client's real work. */
package com.teltatec.sts.clientapi;

/** Declared for the signing of outgoing messages, which this stand-in does not do. */
public class SecurityTokenException extends Exception {
}
