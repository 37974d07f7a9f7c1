/*
 * An exception carrying a fixed message that asks the user to try again.
 */
package net.midevio.sessions.core

class NothingHeardException : Exception("Nothing heard, try again")
