/*
 * An exception that carries only a message, with no cause or status code.
 */
package cn.dravebex.rs.api

class ApiException(message: String) : Exception(message)
