/*
 * Brand info decoded from the basic_info reply; only the name is kept.
 */
package com.ellenia.direto.webview.response

import kotlinx.serialization.Serializable

@Serializable
data class BrandResponse(val name: String)
