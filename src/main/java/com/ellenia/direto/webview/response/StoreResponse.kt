/*
 * Store info decoded from the basic-info reply, with its numeric id and name.
 */
package com.ellenia.direto.webview.response

import kotlinx.serialization.Serializable

@Serializable
data class StoreResponse(val id: Long, val name: String)
