/*
 * A status tag plus optional data for a loading, loaded or failed request.
 */
package com.syneno.slideshow.interfaces.banner

enum class Status { SUCCESS, ERROR, LOADING }

data class Resource<out T>(val status: Status, val data: T?)
