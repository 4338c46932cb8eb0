/*
 * Defines the four tones a notice can be shown in.
 */
package ru.dorlemex.app

internal enum class NoticeTone { INFO, WARNING, DANGER, SUCCESS }
