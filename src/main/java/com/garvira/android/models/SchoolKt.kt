/*
 * Maps two-digit academy codes to French academy names. JvmName sets the Java-visible class for
 * this top-level value to SchoolKt.
 */
@file:JvmName("SchoolKt")

package com.garvira.android.models

/**
 * Keys are zero-padded strings, so looking up "1" instead of "01" misses. Codes 26, 29, 30 and 34
 * to 39 are absent, so get returns null for them.
 */
val FRENCH_ACADEMY = mapOf(
    "01" to "Paris",
    "02" to "Aix-Marseille",
    "03" to "Besançon",
    "04" to "Bordeaux",
    "05" to "Caen",
    "06" to "Clermont-Ferrand",
    "07" to "Dijon",
    "08" to "Grenoble",
    "09" to "Lille",
    "10" to "Lyon",
    "11" to "Montpellier",
    "12" to "Nancy-Metz",
    "13" to "Poitiers",
    "14" to "Rennes",
    "15" to "Strasbourg",
    "16" to "Toulouse",
    "17" to "Nantes",
    "18" to "Orléans-Tours",
    "19" to "Reims",
    "20" to "Amiens",
    "21" to "Rouen",
    "22" to "Limoges",
    "23" to "Nice",
    "24" to "Créteil",
    "25" to "Versailles",
    "27" to "Corse",
    "28" to "La Réunion",
    "31" to "Martinique",
    "32" to "Guadeloupe",
    "33" to "Guyane",
    "40" to "Nouvelle-Calédonie",
    "41" to "Polynésie Française",
    "42" to "Wallis et Futuna",
    "43" to "Mayotte"
)
