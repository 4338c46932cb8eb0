/*
 * The two layers, ROOT and SHEET, that a sparkle burst can target.
 */
package ru.dorlemex.app

enum class SparkleLayer { ROOT, SHEET }
