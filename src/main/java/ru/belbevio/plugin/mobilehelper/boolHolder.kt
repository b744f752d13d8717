/*
 * Mutable Boolean box the plugin shares with its advertising callback.
 */
package ru.belbevio.plugin.mobilehelper

data class boolHolder (var isStart:Boolean)
