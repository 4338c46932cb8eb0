package ru.dorlemex.app

/** The three shapes a sparkle burst throws: stars, sparks and coins. */
enum class ParticleKind { STAR, SPARK, COIN }
