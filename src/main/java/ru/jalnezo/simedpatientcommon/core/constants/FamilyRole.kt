/*
 * Family roles with a numeric code and a Russian label, plus a lookup by code and a display order.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class FamilyRole(val type: Int, val text: String)
{
    Daughter(1, "Дочь"),
    Son(2, "Сын"),
    Mother(3, "Мать"),
    Father(4, "Отец"),
    Grandmother(5, "Бабушка"),
    Grandfather(6, "Дедушка"),
    Granddaughter(7, "Внучка"),
    Grandson(8, "Внук"),
    Sister(9, "Сестра"),
    Brother(10, "Брат"),
    Aunt(11, "Тетя"),
    Uncle(12, "Дядя"),
    Niece(13, "Племянница"),
    Nephew(14, "Племянник"),

    Wife(20, "Жена"),
    Husband(21, "Муж"),

    // Coarse roles of the profile's child/adult switcher; not offered in sortedOptions.
    KIDS(16, "Ребёнок"),
    PARENTS(17, "Взрослый"),

    Other(15, "Член семьи");

    companion object
    {
        // Keyed by type, not by ordinal: Other is declared last but has code 15, so persist type.
        private val map = values().associateBy(FamilyRole::type)

        // Spouses come first, then children, parents and other relatives, with Other last.
        val sortedOptions = listOf(
            FamilyRole.Wife, FamilyRole.Husband,

            FamilyRole.Daughter, FamilyRole.Son,
            FamilyRole.Mother, FamilyRole.Father,
            FamilyRole.Grandmother, FamilyRole.Grandfather,
            FamilyRole.Granddaughter, FamilyRole.Grandson,

            FamilyRole.Sister, FamilyRole.Brother,

            FamilyRole.Aunt, FamilyRole.Uncle,
            FamilyRole.Niece, FamilyRole.Nephew,

            FamilyRole.Other
        )

        // Returns null for a code with no entry, e.g. 18.
        @JvmStatic fun fromInt(type: Int) = map[type]
    }
}
