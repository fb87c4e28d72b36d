/*
 * Carries the message for a panel response that the adapter refuses to accept.
 */
package com.dalnetec.isptv.data.panel

internal class PanelContractException(message: String) : IllegalArgumentException(message)
