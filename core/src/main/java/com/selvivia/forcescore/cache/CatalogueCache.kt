package com.selvivia.forcescore.cache

import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import java.util.concurrent.ConcurrentHashMap

/** Parsed catalogues shared by every roster editor of the process, keyed by name, id and file name. */
class CatalogueCache {
    private val catalogues = ConcurrentHashMap<String, CatalogueVO>()

    fun get(key: String): CatalogueVO? = catalogues[key]

    fun set(key: String, catalogue: CatalogueVO) {
        catalogues[key] = catalogue
    }

    val entries: Set<Map.Entry<String, CatalogueVO>> get() = catalogues.entries
    val values: Collection<CatalogueVO> get() = catalogues.values
}
