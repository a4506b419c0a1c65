/*
 * Keeps one process-wide list of safety contacts in a companion object, loaded lazily from a JSON
 * file in app-private storage and written back after each change. initializeContactsIfNeeded fills
 * the cache on first use. getSavedContacts and both addUnique overloads call it before touching
 * the list. removeAt, clearSafetyContacts and saveContactsToDisk act on whatever is already
 * cached. Every mutator ends by rewriting the whole file through the Gson toFile extension.
 */
package com.cyvodor.cairn

import android.content.Context
import com.cyvodor.cairn.models.SafetyContact
import com.cyvodor.cairn.util.toFile
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class SafetyCircle {
    companion object {
        /**
         * Null means not yet loaded; only the initializer assigns it and always to a non-null
         * list, so the file is read at most once per process.
         */
        private var internalSavedContacts: MutableList<SafetyContact>? = null
        val SAVED_CONTACTS_FILE = "safetyContacts.json"
        fun removeAt(i: Int, context: Context) {
            internalSavedContacts?.removeAt(i)

            saveContactsToDisk(context)
        }

        fun initializeContactsIfNeeded(context: Context) {
            if(internalSavedContacts == null) {
                val gson = Gson()
                // Read the saved contacts; a missing or unreadable file leaves an empty list
                val savedContacts: MutableList<SafetyContact>? = try {
                    context.applicationContext.openFileInput(SAVED_CONTACTS_FILE).use { fin ->
                        val json = fin.bufferedReader(Charsets.UTF_8).use { it.readText() }
                        gson.fromJson<MutableList<SafetyContact>>(json, object : TypeToken<MutableList<SafetyContact>>() {}.type)
                    }
                } catch (e: Throwable) {
                    println("Failed to read json file $SAVED_CONTACTS_FILE: ${e.message}")
                    null
                }
                // An empty file makes Gson return null, which also ends up as an empty list here.
                internalSavedContacts = savedContacts ?: ArrayList()
            }
        }

        fun getSavedContacts(context: Context): List<SafetyContact> {
            initializeContactsIfNeeded(context)

            // Returns the cached list itself, so later changes made through this object also show
            // up in a list a caller still holds.
            return internalSavedContacts ?: ArrayList()
        }

        fun clearSafetyContacts(context: Context) {
            internalSavedContacts?.clear()

            saveContactsToDisk(context)
        }

        fun saveContactsToDisk(context: Context) {
            Gson().toFile(internalSavedContacts, context, SAVED_CONTACTS_FILE)
        }

        private fun _addUnique(contactToAdd: SafetyContact) {
            // A saved contact with the same email and the same phone number
            // (ignoring symbols and spaces) is replaced by the new one
            var duplicateContact: SafetyContact? = null
            // Keeps letters, digits and spaces, and spaces are then dropped in the comparison, so
            // "+1 (555) 123-4567" compares as "15551234567".
            val cleanedContactToAddPN = contactToAdd.phoneNumber.replace("[^A-Za-z0-9 ]".toRegex(),"")
            internalSavedContacts?.forEach {
                val cleanedExistingPN = it.phoneNumber.replace("[^A-Za-z0-9 ]".toRegex(),"")
                if(contactToAdd.email == it.email &&
                    cleanedContactToAddPN.replace(" ", "") == cleanedExistingPN.replace(" ", "")
                ) {
                    // Only the last match is kept, so at most one saved contact is replaced; with
                    // no match, remove does nothing and the new contact is simply appended.
                    duplicateContact = it
                }
            }

            internalSavedContacts?.remove(duplicateContact)

            // The new contact always goes to the end, even when it replaced one further up the
            // list.
            internalSavedContacts?.add(contactToAdd)
        }

        fun addUnique(contactToAdd: SafetyContact, context: Context) {
            initializeContactsIfNeeded(context)

            _addUnique(contactToAdd)

            saveContactsToDisk(context)
        }

        fun addUnique(contactsToAdd: List<SafetyContact>, context: Context) {
            initializeContactsIfNeeded(context)

            contactsToAdd.forEach {
                _addUnique(it)
            }

            saveContactsToDisk(context)
        }
    }
}
