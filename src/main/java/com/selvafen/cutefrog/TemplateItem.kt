/*
 * Pairs a catalog id and display name with the design state it seeds.
 */
package com.selvafen.cutefrog

data class TemplateItem(val id: String, val name: String, val state: DesignState)
