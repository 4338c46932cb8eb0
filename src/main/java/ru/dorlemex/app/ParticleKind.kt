/*
 * Defines a fixed set of three particle kinds as enum constants.
 */
package ru.dorlemex.app

enum class ParticleKind { STAR, SPARK, COIN }
