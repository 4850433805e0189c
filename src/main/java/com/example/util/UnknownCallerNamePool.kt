/*
 * Gives each unknown caller a display name that stays the same for the same number, picked from a
 * fixed list of names, and can switch single numbers to showing their digits. Every public call
 * first turns the phone into a key with keyFor. nameFor hashes that key with stableHash and
 * reduces it modulo the list size to pick a name. forget, remember and isForgotten share the
 * forgotten cache, which nameFor checks before hashing, so a forgotten number shows its trimmed
 * text. isPlaceholderName checks a name against NAME_SET, so callers can tell a generated name
 * from a real one.
 */
package com.example.util

import com.example.data.model.ContactKeyRules

/**
 * Pool of human-style display names used as stable placeholders for unknown callers.
 *
 * The name for a number is a pure function of its canonical key, so the same number always
 * gets the same name. Numbers marked with [forget] show the plain (trimmed) number instead.
 */
object UnknownCallerNamePool {

    /** First+last name combinations used as stand-ins for unknown callers. */
    val names: List<String> get() = NAMES
    /**
     * Read through the names getter on every access, so it always equals NAMES.size and is the
     * modulus nameFor uses.
     */
    val size: Int get() = names.size

    /** Byte budget for the cache of forgotten numbers. */
    private const val FORGOTTEN_BYTES = 64L * 1024L

    /**
     * Each entry's cost is two bytes per UTF-16 char of the key plus a flat 64, and the Boolean
     * value is ignored. A 12-character key costs 12 * 2 + 64 = 88, so the 65,536-byte budget
     * covers about 744 such keys. If the cache ever drops a key, nameFor goes back to the pool
     * name for that number without any call to remember.
     */
    private val forgotten = ByteBoundedLruCache<String, Boolean>(FORGOTTEN_BYTES) { k, _ ->
        (k.length * 2L) + 64L
    }

    /**
     * The stable pool name for [phone], or the trimmed phone when it was marked with [forget].
     * An empty key yields the first name of the pool.
     */
    fun nameFor(phone: String): String {
        // Both the forgotten lookup and the hash use this key, so two spellings of a number that
        // share a canonical key get the same name and the same forgotten state.
        val key = keyFor(phone)
        // The key is empty only when canonicalKey is blank and the trimmed phone is also empty, so
        // blank input always gets names[0]. This test runs before the cache lookup, and forget
        // never stores an empty key.
        if (key.isEmpty()) return names[0]
        // Returns the caller's own text, trimmed, rather than the canonical key, so a forgotten
        // number keeps the format it was passed in.
        if (forgotten.get(key) == true) return phone.trim()
        // stableHash never returns a negative number, so the Long remainder lies in 0 until
        // names.size and toInt cannot overflow. For example, a hash of 5000 over a pool of 1,024
        // names gives index 5000 % 1024 = 904. Adding, removing or reordering entries in NAMES
        // changes the modulus or the indexes, and so changes the name shown for most numbers.
        return names[(stableHash(key) % names.size).toLong().toInt()]
    }

    /** True if [name] is one of the pooled placeholder names. */
    fun isPlaceholderName(name: String?): Boolean {
        // A null name becomes an empty string, and surrounding spaces are dropped, so " Aarav
        // Menon " still matches.
        val trimmed = name?.trim().orEmpty()
        // Null, empty and all-blank input return false before the set is checked. The match is
        // exact and case-sensitive, so "aarav menon" does not count as a placeholder.
        return trimmed.isNotEmpty() && trimmed in NAME_SET
    }

    /** Mark [phone] as forgotten: [nameFor] then returns the plain number instead of a pool name. */
    fun forget(phone: String) {
        // Uses the same key as nameFor, so forgetting one spelling of a number also affects other
        // spellings with the same canonical key.
        val key = keyFor(phone)
        // A blank phone is ignored, which leaves the names[0] result for blank input unchanged.
        if (key.isNotEmpty()) forgotten.put(key, true)
    }

    /** Undo [forget]. */
    fun remember(phone: String) {
        val key = keyFor(phone)
        // Like forget, it skips blank keys. After this, nameFor returns the hashed pool name
        // again, the same one the number had before it was forgotten.
        if (key.isNotEmpty()) forgotten.remove(key)
    }

    /**
     * Reads the same cache nameFor checks, so it is true exactly when nameFor would return the
     * trimmed phone. The one exception is blank input, which always gets names[0] and reports
     * false here.
     */
    fun isForgotten(phone: String): Boolean {
        val key = keyFor(phone)
        return key.isNotEmpty() && forgotten.get(key) == true
    }

    /**
     * When canonicalKey gives a blank result, the trimmed raw input is used as the key instead.
     * Input that canonicalKey cannot handle still gets its own stable key, and two such inputs
     * differ unless their trimmed text is equal.
     */
    private fun keyFor(phone: String): String =
        ContactKeyRules.canonicalKey(phone).ifBlank { phone.trim() }

    /** FNV-1a over the UTF-8 bytes of the key, giving the same value on every launch. */
    private fun stableHash(value: String): Long {
        // This is the 64-bit FNV-1a offset basis. Unsigned arithmetic lets the multiply below wrap
        // modulo 2^64 without trouble from the sign bit.
        var hash = 0xcbf29ce484222325uL
        // Kotlin's toByteArray uses UTF-8 by default, so non-ASCII characters add two or more
        // bytes each to the hash.
        for (b in value.toByteArray()) {
            // Kotlin bytes are signed, so the mask stops sign extension. For example, byte -61
            // becomes 195 (0xC3) instead of a value with its top 56 bits set.
            hash = hash xor (b.toLong() and 0xffL).toULong()
            // Multiplying by the 64-bit FNV prime after the xor is the FNV-1a order; swapping the
            // two steps would make it FNV-1 and change every name.
            hash *= 0x100000001b3uL
        }
        // Finalise with a SplitMix64 avalanche.
        var mixed = hash
        // Each shift-xor-multiply step mixes the high bits into the low ones. The modulo in
        // nameFor mostly depends on the low bits, so without this step keys that differ only
        // slightly could cluster on nearby names.
        mixed = (mixed xor (mixed shr 30)) * 0xbf58476d1ce4e5b9uL
        mixed = (mixed xor (mixed shr 27)) * 0x94d049bb133111ebuL
        mixed = mixed xor (mixed shr 31)
        // Clearing the top bit keeps the result between 0 and Long.MAX_VALUE, so the Long modulo
        // in nameFor never sees a negative value.
        return (mixed and Long.MAX_VALUE.toULong()).toLong()
    }

    /**
     * Only the position of each name matters to nameFor. Editing this list changes which name
     * existing numbers get, so people who saw one name for a number will see another.
     */
    private val NAMES: List<String> = listOf(
        "Aarav Menon", "Aditya Rao", "Aisha Khan", "Akhil Verma", "Amit Iyer",
        "Ananya Nair", "Anil Pillai", "Anjali Sharma", "Arjun Patel", "Asha Reddy",
        "Ayesha Gupta", "Bhavana Singh", "Bikash Joshi", "Chetan Bose", "Deepa Malhotra",
        "Deepak Fernandes", "Divya Menon", "Farah Rao", "Farhan Khan", "Geeta Verma",
        "Harpreet Iyer", "Harsh Nair", "Hemant Pillai", "Indira Sharma", "Ishan Patel",
        "Javed Reddy", "Kavya Gupta", "Keerthi Singh", "Kiran Joshi", "Lakshmi Bose",
        "Latha Malhotra", "Mahesh Fernandes", "Manish Menon", "Meera Rao", "Milan Khan",
        "Mohsin Verma", "Naresh Iyer", "Nandini Nair", "Neelima Pillai", "Nikhil Sharma",
        "Nithya Patel", "Pooja Reddy", "Pradeep Gupta", "Priya Singh", "Rahul Joshi",
        "Rakesh Bose", "Ramesh Malhotra", "Reema Fernandes", "Rohan Menon", "Sagar Rao",
        "Salma Khan", "Sanjay Verma", "Sarita Iyer", "Satish Nair", "Shanthi Pillai",
        "Shreya Sharma", "Sindhu Patel", "Sneha Reddy", "Subhash Gupta", "Sunita Singh",
        "Suresh Joshi", "Swati Bose", "Tanvi Malhotra", "Usha Fernandes", "Aarav Rao",
        "Aditya Khan", "Aisha Verma", "Akhil Iyer", "Amit Nair", "Ananya Pillai",
        "Anil Sharma", "Anjali Patel", "Arjun Reddy", "Asha Gupta", "Ayesha Singh",
        "Bhavana Joshi", "Bikash Bose", "Chetan Malhotra", "Deepa Fernandes", "Deepak Menon",
        "Divya Rao", "Farah Khan", "Farhan Verma", "Geeta Iyer", "Harpreet Nair",
        "Harsh Pillai", "Hemant Sharma", "Indira Patel", "Ishan Reddy", "Javed Gupta",
        "Kavya Singh", "Keerthi Joshi", "Kiran Bose", "Lakshmi Malhotra", "Latha Fernandes",
        "Mahesh Menon", "Manish Rao", "Meera Khan", "Milan Verma", "Mohsin Iyer",
        "Naresh Nair", "Nandini Pillai", "Neelima Sharma", "Nikhil Patel", "Nithya Reddy",
        "Pooja Gupta", "Pradeep Singh", "Priya Joshi", "Rahul Bose", "Rakesh Malhotra",
        "Ramesh Fernandes", "Reema Menon", "Rohan Rao", "Sagar Khan", "Salma Verma",
        "Sanjay Iyer", "Sarita Nair", "Satish Pillai", "Shanthi Sharma", "Shreya Patel",
        "Sindhu Reddy", "Sneha Gupta", "Subhash Singh", "Sunita Joshi", "Suresh Bose",
        "Swati Malhotra", "Tanvi Fernandes", "Usha Menon", "Aarav Khan", "Aditya Verma",
        "Aisha Iyer", "Akhil Nair", "Amit Pillai", "Ananya Sharma", "Anil Patel",
        "Anjali Reddy", "Arjun Gupta", "Asha Singh", "Ayesha Joshi", "Bhavana Bose",
        "Bikash Malhotra", "Chetan Fernandes", "Deepa Menon", "Deepak Rao", "Divya Khan",
        "Farah Verma", "Farhan Iyer", "Geeta Nair", "Harpreet Pillai", "Harsh Sharma",
        "Hemant Patel", "Indira Reddy", "Ishan Gupta", "Javed Singh", "Kavya Joshi",
        "Keerthi Bose", "Kiran Malhotra", "Lakshmi Fernandes", "Latha Menon", "Mahesh Rao",
        "Manish Khan", "Meera Verma", "Milan Iyer", "Mohsin Nair", "Naresh Pillai",
        "Nandini Sharma", "Neelima Patel", "Nikhil Reddy", "Nithya Gupta", "Pooja Singh",
        "Pradeep Joshi", "Priya Bose", "Rahul Malhotra", "Rakesh Fernandes", "Ramesh Menon",
        "Reema Rao", "Rohan Khan", "Sagar Verma", "Salma Iyer", "Sanjay Nair",
        "Sarita Pillai", "Satish Sharma", "Shanthi Patel", "Shreya Reddy", "Sindhu Gupta",
        "Sneha Singh", "Subhash Joshi", "Sunita Bose", "Suresh Malhotra", "Swati Fernandes",
        "Tanvi Menon", "Usha Rao", "Aarav Verma", "Aditya Iyer", "Aisha Nair",
        "Akhil Pillai", "Amit Sharma", "Ananya Patel", "Anil Reddy", "Anjali Gupta",
        "Arjun Singh", "Asha Joshi", "Ayesha Bose", "Bhavana Malhotra", "Bikash Fernandes",
        "Chetan Menon", "Deepa Rao", "Deepak Khan", "Divya Verma", "Farah Iyer",
        "Farhan Nair", "Geeta Pillai", "Harpreet Sharma", "Harsh Patel", "Hemant Reddy",
        "Indira Gupta", "Ishan Singh", "Javed Joshi", "Kavya Bose", "Keerthi Malhotra",
        "Kiran Fernandes", "Lakshmi Menon", "Latha Rao", "Mahesh Khan", "Manish Verma",
        "Meera Iyer", "Milan Nair", "Mohsin Pillai", "Naresh Sharma", "Nandini Patel",
        "Neelima Reddy", "Nikhil Gupta", "Nithya Singh", "Pooja Joshi", "Pradeep Bose",
        "Priya Malhotra", "Rahul Fernandes", "Rakesh Menon", "Ramesh Rao", "Reema Khan",
        "Rohan Verma", "Sagar Iyer", "Salma Nair", "Sanjay Pillai", "Sarita Sharma",
        "Satish Patel", "Shanthi Reddy", "Shreya Gupta", "Sindhu Singh", "Sneha Joshi",
        "Subhash Bose", "Sunita Malhotra", "Suresh Fernandes", "Swati Menon", "Tanvi Rao",
        "Usha Khan", "Aarav Iyer", "Aditya Nair", "Aisha Pillai", "Akhil Sharma",
        "Amit Patel", "Ananya Reddy", "Anil Gupta", "Anjali Singh", "Arjun Joshi",
        "Asha Bose", "Ayesha Malhotra", "Bhavana Fernandes", "Bikash Menon", "Chetan Rao",
        "Deepa Khan", "Deepak Verma", "Divya Iyer", "Farah Nair", "Farhan Pillai",
        "Geeta Sharma", "Harpreet Patel", "Harsh Reddy", "Hemant Gupta", "Indira Singh",
        "Ishan Joshi", "Javed Bose", "Kavya Malhotra", "Keerthi Fernandes", "Kiran Menon",
        "Lakshmi Rao", "Latha Khan", "Mahesh Verma", "Manish Iyer", "Meera Nair",
        "Milan Pillai", "Mohsin Sharma", "Naresh Patel", "Nandini Reddy", "Neelima Gupta",
        "Nikhil Singh", "Nithya Joshi", "Pooja Bose", "Pradeep Malhotra", "Priya Fernandes",
        "Rahul Menon", "Rakesh Rao", "Ramesh Khan", "Reema Verma", "Rohan Iyer",
        "Sagar Nair", "Salma Pillai", "Sanjay Sharma", "Sarita Patel", "Satish Reddy",
        "Shanthi Gupta", "Shreya Singh", "Sindhu Joshi", "Sneha Bose", "Subhash Malhotra",
        "Sunita Fernandes", "Suresh Menon", "Swati Rao", "Tanvi Khan", "Usha Verma",
        "Aarav Nair", "Aditya Pillai", "Aisha Sharma", "Akhil Patel", "Amit Reddy",
        "Ananya Gupta", "Anil Singh", "Anjali Joshi", "Arjun Bose", "Asha Malhotra",
        "Ayesha Fernandes", "Bhavana Menon", "Bikash Rao", "Chetan Khan", "Deepa Verma",
        "Deepak Iyer", "Divya Nair", "Farah Pillai", "Farhan Sharma", "Geeta Patel",
        "Harpreet Reddy", "Harsh Gupta", "Hemant Singh", "Indira Joshi", "Ishan Bose",
        "Javed Malhotra", "Kavya Fernandes", "Keerthi Menon", "Kiran Rao", "Lakshmi Khan",
        "Latha Verma", "Mahesh Iyer", "Manish Nair", "Meera Pillai", "Milan Sharma",
        "Mohsin Patel", "Naresh Reddy", "Nandini Gupta", "Neelima Singh", "Nikhil Joshi",
        "Nithya Bose", "Pooja Malhotra", "Pradeep Fernandes", "Priya Menon", "Rahul Rao",
        "Rakesh Khan", "Ramesh Verma", "Reema Iyer", "Rohan Nair", "Sagar Pillai",
        "Salma Sharma", "Sanjay Patel", "Sarita Reddy", "Satish Gupta", "Shanthi Singh",
        "Shreya Joshi", "Sindhu Bose", "Sneha Malhotra", "Subhash Fernandes", "Sunita Menon",
        "Suresh Rao", "Swati Khan", "Tanvi Verma", "Usha Iyer", "Aarav Pillai",
        "Aditya Sharma", "Aisha Patel", "Akhil Reddy", "Amit Gupta", "Ananya Singh",
        "Anil Joshi", "Anjali Bose", "Arjun Malhotra", "Asha Fernandes", "Ayesha Menon",
        "Bhavana Rao", "Bikash Khan", "Chetan Verma", "Deepa Iyer", "Deepak Nair",
        "Divya Pillai", "Farah Sharma", "Farhan Patel", "Geeta Reddy", "Harpreet Gupta",
        "Harsh Singh", "Hemant Joshi", "Indira Bose", "Ishan Malhotra", "Javed Fernandes",
        "Kavya Menon", "Keerthi Rao", "Kiran Khan", "Lakshmi Verma", "Latha Iyer",
        "Mahesh Nair", "Manish Pillai", "Meera Sharma", "Milan Patel", "Mohsin Reddy",
        "Naresh Gupta", "Nandini Singh", "Neelima Joshi", "Nikhil Bose", "Nithya Malhotra",
        "Pooja Fernandes", "Pradeep Menon", "Priya Rao", "Rahul Khan", "Rakesh Verma",
        "Ramesh Iyer", "Reema Nair", "Rohan Pillai", "Sagar Sharma", "Salma Patel",
        "Sanjay Reddy", "Sarita Gupta", "Satish Singh", "Shanthi Joshi", "Shreya Bose",
        "Sindhu Malhotra", "Sneha Fernandes", "Subhash Menon", "Sunita Rao", "Suresh Khan",
        "Swati Verma", "Tanvi Iyer", "Usha Nair", "Aarav Sharma", "Aditya Patel",
        "Aisha Reddy", "Akhil Gupta", "Amit Singh", "Ananya Joshi", "Anil Bose",
        "Anjali Malhotra", "Arjun Fernandes", "Asha Menon", "Ayesha Rao", "Bhavana Khan",
        "Bikash Verma", "Chetan Iyer", "Deepa Nair", "Deepak Pillai", "Divya Sharma",
        "Farah Patel", "Farhan Reddy", "Geeta Gupta", "Harpreet Singh", "Harsh Joshi",
        "Hemant Bose", "Indira Malhotra", "Ishan Fernandes", "Javed Menon", "Kavya Rao",
        "Keerthi Khan", "Kiran Verma", "Lakshmi Iyer", "Latha Nair", "Mahesh Pillai",
        "Manish Sharma", "Meera Patel", "Milan Reddy", "Mohsin Gupta", "Naresh Singh",
        "Nandini Joshi", "Neelima Bose", "Nikhil Malhotra", "Nithya Fernandes", "Pooja Menon",
        "Pradeep Rao", "Priya Khan", "Rahul Verma", "Rakesh Iyer", "Ramesh Nair",
        "Reema Pillai", "Rohan Sharma", "Sagar Patel", "Salma Reddy", "Sanjay Gupta",
        "Sarita Singh", "Satish Joshi", "Shanthi Bose", "Shreya Malhotra", "Sindhu Fernandes",
        "Sneha Menon", "Subhash Rao", "Sunita Khan", "Suresh Verma", "Swati Iyer",
        "Tanvi Nair", "Usha Pillai", "Aarav Patel", "Aditya Reddy", "Aisha Gupta",
        "Akhil Singh", "Amit Joshi", "Ananya Bose", "Anil Malhotra", "Anjali Fernandes",
        "Arjun Menon", "Asha Rao", "Ayesha Khan", "Bhavana Verma", "Bikash Iyer",
        "Chetan Nair", "Deepa Pillai", "Deepak Sharma", "Divya Patel", "Farah Reddy",
        "Farhan Gupta", "Geeta Singh", "Harpreet Joshi", "Harsh Bose", "Hemant Malhotra",
        "Indira Fernandes", "Ishan Menon", "Javed Rao", "Kavya Khan", "Keerthi Verma",
        "Kiran Iyer", "Lakshmi Nair", "Latha Pillai", "Mahesh Sharma", "Manish Patel",
        "Meera Reddy", "Milan Gupta", "Mohsin Singh", "Naresh Joshi", "Nandini Bose",
        "Neelima Malhotra", "Nikhil Fernandes", "Nithya Menon", "Pooja Rao", "Pradeep Khan",
        "Priya Verma", "Rahul Iyer", "Rakesh Nair", "Ramesh Pillai", "Reema Sharma",
        "Rohan Patel", "Sagar Reddy", "Salma Gupta", "Sanjay Singh", "Sarita Joshi",
        "Satish Bose", "Shanthi Malhotra", "Shreya Fernandes", "Sindhu Menon", "Sneha Rao",
        "Subhash Khan", "Sunita Verma", "Suresh Iyer", "Swati Nair", "Tanvi Pillai",
        "Usha Sharma", "Aarav Reddy", "Aditya Gupta", "Aisha Singh", "Akhil Joshi",
        "Amit Bose", "Ananya Malhotra", "Anil Fernandes", "Anjali Menon", "Arjun Rao",
        "Asha Khan", "Ayesha Verma", "Bhavana Iyer", "Bikash Nair", "Chetan Pillai",
        "Deepa Sharma", "Deepak Patel", "Divya Reddy", "Farah Gupta", "Farhan Singh",
        "Geeta Joshi", "Harpreet Bose", "Harsh Malhotra", "Hemant Fernandes", "Indira Menon",
        "Ishan Rao", "Javed Khan", "Kavya Verma", "Keerthi Iyer", "Kiran Nair",
        "Lakshmi Pillai", "Latha Sharma", "Mahesh Patel", "Manish Reddy", "Meera Gupta",
        "Milan Singh", "Mohsin Joshi", "Naresh Bose", "Nandini Malhotra", "Neelima Fernandes",
        "Nikhil Menon", "Nithya Rao", "Pooja Khan", "Pradeep Verma", "Priya Iyer",
        "Rahul Nair", "Rakesh Pillai", "Ramesh Sharma", "Reema Patel", "Rohan Reddy",
        "Sagar Gupta", "Salma Singh", "Sanjay Joshi", "Sarita Bose", "Satish Malhotra",
        "Shanthi Fernandes", "Shreya Menon", "Sindhu Rao", "Sneha Khan", "Subhash Verma",
        "Sunita Iyer", "Suresh Nair", "Swati Pillai", "Tanvi Sharma", "Usha Patel",
        "Aarav Gupta", "Aditya Singh", "Aisha Joshi", "Akhil Bose", "Amit Malhotra",
        "Ananya Fernandes", "Anil Menon", "Anjali Rao", "Arjun Khan", "Asha Verma",
        "Ayesha Iyer", "Bhavana Nair", "Bikash Pillai", "Chetan Sharma", "Deepa Patel",
        "Deepak Reddy", "Divya Gupta", "Farah Singh", "Farhan Joshi", "Geeta Bose",
        "Harpreet Malhotra", "Harsh Fernandes", "Hemant Menon", "Indira Rao", "Ishan Khan",
        "Javed Verma", "Kavya Iyer", "Keerthi Nair", "Kiran Pillai", "Lakshmi Sharma",
        "Latha Patel", "Mahesh Reddy", "Manish Gupta", "Meera Singh", "Milan Joshi",
        "Mohsin Bose", "Naresh Malhotra", "Nandini Fernandes", "Neelima Menon", "Nikhil Rao",
        "Nithya Khan", "Pooja Verma", "Pradeep Iyer", "Priya Nair", "Rahul Pillai",
        "Rakesh Sharma", "Ramesh Patel", "Reema Reddy", "Rohan Gupta", "Sagar Singh",
        "Salma Joshi", "Sanjay Bose", "Sarita Malhotra", "Satish Fernandes", "Shanthi Menon",
        "Shreya Rao", "Sindhu Khan", "Sneha Verma", "Subhash Iyer", "Sunita Nair",
        "Suresh Pillai", "Swati Sharma", "Tanvi Patel", "Usha Reddy", "Aarav Singh",
        "Aditya Joshi", "Aisha Bose", "Akhil Malhotra", "Amit Fernandes", "Ananya Menon",
        "Anil Rao", "Anjali Khan", "Arjun Verma", "Asha Iyer", "Ayesha Nair",
        "Bhavana Pillai", "Bikash Sharma", "Chetan Patel", "Deepa Reddy", "Deepak Gupta",
        "Divya Singh", "Farah Joshi", "Farhan Bose", "Geeta Malhotra", "Harpreet Fernandes",
        "Harsh Menon", "Hemant Rao", "Indira Khan", "Ishan Verma", "Javed Iyer",
        "Kavya Nair", "Keerthi Pillai", "Kiran Sharma", "Lakshmi Patel", "Latha Reddy",
        "Mahesh Gupta", "Manish Singh", "Meera Joshi", "Milan Bose", "Mohsin Malhotra",
        "Naresh Fernandes", "Nandini Menon", "Neelima Rao", "Nikhil Khan", "Nithya Verma",
        "Pooja Iyer", "Pradeep Nair", "Priya Pillai", "Rahul Sharma", "Rakesh Patel",
        "Ramesh Reddy", "Reema Gupta", "Rohan Singh", "Sagar Joshi", "Salma Bose",
        "Sanjay Malhotra", "Sarita Fernandes", "Satish Menon", "Shanthi Rao", "Shreya Khan",
        "Sindhu Verma", "Sneha Iyer", "Subhash Nair", "Sunita Pillai", "Suresh Sharma",
        "Swati Patel", "Tanvi Reddy", "Usha Gupta", "Aarav Joshi", "Aditya Bose",
        "Aisha Malhotra", "Akhil Fernandes", "Amit Menon", "Ananya Rao", "Anil Khan",
        "Anjali Verma", "Arjun Iyer", "Asha Nair", "Ayesha Pillai", "Bhavana Sharma",
        "Bikash Patel", "Chetan Reddy", "Deepa Gupta", "Deepak Singh", "Divya Joshi",
        "Farah Bose", "Farhan Malhotra", "Geeta Fernandes", "Harpreet Menon", "Harsh Rao",
        "Hemant Khan", "Indira Verma", "Ishan Iyer", "Javed Nair", "Kavya Pillai",
        "Keerthi Sharma", "Kiran Patel", "Lakshmi Reddy", "Latha Gupta", "Mahesh Singh",
        "Manish Joshi", "Meera Bose", "Milan Malhotra", "Mohsin Fernandes", "Naresh Menon",
        "Nandini Rao", "Neelima Khan", "Nikhil Verma", "Nithya Iyer", "Pooja Nair",
        "Pradeep Pillai", "Priya Sharma", "Rahul Patel", "Rakesh Reddy", "Ramesh Gupta",
        "Reema Singh", "Rohan Joshi", "Sagar Bose", "Salma Malhotra", "Sanjay Fernandes",
        "Sarita Menon", "Satish Rao", "Shanthi Khan", "Shreya Verma", "Sindhu Iyer",
        "Sneha Nair", "Subhash Pillai", "Sunita Sharma", "Suresh Patel", "Swati Reddy",
        "Tanvi Gupta", "Usha Singh", "Aarav Bose", "Aditya Malhotra", "Aisha Fernandes",
        "Akhil Menon", "Amit Rao", "Ananya Khan", "Anil Verma", "Anjali Iyer",
        "Arjun Nair", "Asha Pillai", "Ayesha Sharma", "Bhavana Patel", "Bikash Reddy",
        "Chetan Gupta", "Deepa Singh", "Deepak Joshi", "Divya Bose", "Farah Malhotra",
        "Farhan Fernandes", "Geeta Menon", "Harpreet Rao", "Harsh Khan", "Hemant Verma",
        "Indira Iyer", "Ishan Nair", "Javed Pillai", "Kavya Sharma", "Keerthi Patel",
        "Kiran Reddy", "Lakshmi Gupta", "Latha Singh", "Mahesh Joshi", "Manish Bose",
        "Meera Malhotra", "Milan Fernandes", "Mohsin Menon", "Naresh Rao", "Nandini Khan",
        "Neelima Verma", "Nikhil Iyer", "Nithya Nair", "Pooja Pillai", "Pradeep Sharma",
        "Priya Patel", "Rahul Reddy", "Rakesh Gupta", "Ramesh Singh", "Reema Joshi",
        "Rohan Bose", "Sagar Malhotra", "Salma Fernandes", "Sanjay Menon", "Sarita Rao",
        "Satish Khan", "Shanthi Verma", "Shreya Iyer", "Sindhu Nair", "Sneha Pillai",
        "Subhash Sharma", "Sunita Patel", "Suresh Reddy", "Swati Gupta", "Tanvi Singh",
        "Usha Joshi", "Aarav Malhotra", "Aditya Fernandes", "Aisha Menon", "Akhil Rao",
        "Amit Khan", "Ananya Verma", "Anil Iyer", "Anjali Nair", "Arjun Pillai",
        "Asha Sharma", "Ayesha Patel", "Bhavana Reddy", "Bikash Gupta", "Chetan Singh",
        "Deepa Joshi", "Deepak Bose", "Divya Malhotra", "Farah Fernandes", "Farhan Menon",
        "Geeta Rao", "Harpreet Khan", "Harsh Verma", "Hemant Iyer", "Indira Nair",
        "Ishan Pillai", "Javed Sharma", "Kavya Patel", "Keerthi Reddy", "Kiran Gupta",
        "Lakshmi Singh", "Latha Joshi", "Mahesh Bose", "Manish Malhotra", "Meera Fernandes",
        "Milan Menon", "Mohsin Rao", "Naresh Khan", "Nandini Verma", "Neelima Iyer",
        "Nikhil Nair", "Nithya Pillai", "Pooja Sharma", "Pradeep Patel", "Priya Reddy",
        "Rahul Gupta", "Rakesh Singh", "Ramesh Joshi", "Reema Bose", "Rohan Malhotra",
        "Sagar Fernandes", "Salma Menon", "Sanjay Rao", "Sarita Khan", "Satish Verma",
        "Shanthi Iyer", "Shreya Nair", "Sindhu Pillai", "Sneha Sharma", "Subhash Patel",
        "Sunita Reddy", "Suresh Gupta", "Swati Singh", "Tanvi Joshi", "Usha Bose",
        "Aarav Fernandes", "Aditya Menon", "Aisha Rao", "Akhil Khan", "Amit Verma",
        "Ananya Iyer", "Anil Nair", "Anjali Pillai", "Arjun Sharma", "Asha Patel",
        "Ayesha Reddy", "Bhavana Gupta", "Bikash Singh", "Chetan Joshi", "Deepa Bose",
        "Deepak Malhotra", "Divya Fernandes", "Farah Menon", "Farhan Rao", "Geeta Khan",
        "Harpreet Verma", "Harsh Iyer", "Hemant Nair", "Indira Pillai", "Ishan Sharma",
        "Javed Patel", "Kavya Reddy", "Keerthi Gupta", "Kiran Singh", "Lakshmi Joshi",
        "Latha Bose", "Mahesh Malhotra", "Manish Fernandes", "Meera Menon", "Milan Rao",
        "Mohsin Khan", "Naresh Verma", "Nandini Iyer", "Neelima Nair", "Nikhil Pillai",
        "Nithya Sharma", "Pooja Patel", "Pradeep Reddy", "Priya Gupta", "Rahul Singh",
        "Rakesh Joshi", "Ramesh Bose", "Reema Malhotra", "Rohan Fernandes", "Sagar Menon",
        "Salma Rao", "Sanjay Khan", "Sarita Verma", "Satish Iyer", "Shanthi Nair",
        "Shreya Pillai", "Sindhu Sharma", "Sneha Patel", "Subhash Reddy", "Sunita Gupta",
        "Suresh Singh", "Swati Joshi", "Tanvi Bose", "Usha Malhotra",
    )

    /**
     * Built once for constant-time lookups in isPlaceholderName. Object properties are initialised
     * in the order they are written, so this line must stay below NAMES. If it were moved above,
     * NAMES would still be null when toSet runs.
     */
    private val NAME_SET: Set<String> = NAMES.toSet()
}
