package com.selvivia.forces.desktop

// key under which the linked fingerprint is stored
private const val LINKED_FINGERPRINT_KEY = "linkedRcFingerprint"
