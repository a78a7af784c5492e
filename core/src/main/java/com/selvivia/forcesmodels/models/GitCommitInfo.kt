package com.selvivia.forcesmodels.models

import kotlinx.serialization.Serializable

/** One commit of a data repository's history, listed as a version to install. */
@Serializable
data class GitCommitInfo(
    val sha: String,
    val message: String,
    val author: String? = null,
    /** ISO-8601 commit date. */
    val date: String? = null,
)
