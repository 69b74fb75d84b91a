/*
 * Holds one recent message's recipient, status and time label.
 */
package it.galvalia.sms

data class RecentUi(val to: String, val status: String, val whenLabel: String)
