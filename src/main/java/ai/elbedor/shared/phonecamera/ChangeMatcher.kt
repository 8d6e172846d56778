/*
 * True when the values differ; for example, 5 against 4 gives true and 4 against 4 gives false.
 */
package ai.elbedor.shared.phonecamera

fun hasChanged(value: Long, changes: Long): Boolean = value != changes
