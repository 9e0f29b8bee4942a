/*
 * Two form modes for collections: Create and Edit.
 */
package ir.belrivel.notes.ui.components

enum class CollectionFormMode { Create, Edit }
