/*
 * Plain Serializable form of a company's sector and category link, with snake_case property names
 * and null defaults, writable through Java serialization.
 */
package tj.agroinform.distanceconsultation.model

import java.io.Serializable

/**
 * Mirrors the fields of CompanySector, language_id included, but is not a Room entity.
 */
class SectorCategory(
    var id: Int? = null,
    var company_id: Int? = null,
    var sector_id: Int? = null,
    var category_id: Int? = null,
    var subcategory_id: Int? = null,
    var subcategory_desc: String? = null,
    var language_id: Int? = null
) : Serializable {


    override fun toString(): String {
        return "SectorCategory(id=$id, company_id=$company_id, sector_id=$sector_id, category_id=$category_id, subcategory_id=$subcategory_id, subcategory_desc=$subcategory_desc, language_id=$language_id)"
    }


}
