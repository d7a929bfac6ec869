// Stand-in for the Bukkit API (not served here): only the members that are called.
package org.bukkit.event

@Target(AnnotationTarget.FUNCTION)
annotation class EventHandler

interface Listener
