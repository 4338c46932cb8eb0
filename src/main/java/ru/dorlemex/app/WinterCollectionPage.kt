/*
 * Declares the fixed set of page values a winter collection can take.
 */
package ru.dorlemex.app

enum class WinterCollectionPage { CLOSED, GAMES, PRIZES }
