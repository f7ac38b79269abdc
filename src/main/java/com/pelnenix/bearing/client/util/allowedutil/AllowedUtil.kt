package com.pelnenix.bearing.client.util.allowedutil

class AllowedUtil {

    companion object {

        private val allowed = listOf(
                "com.pelnenix",
                "mobile.appiBFMYjZKnW"
        )

        /**
         * Checks to see if the packageName we are passed is allowed to access the content provider on
         * applications where we weill be sharing Barring data.
         *
         * @param contentProviderPackage
         */
        fun isAllowed(contentProviderPackage: String?): Boolean {
            // Null or empty names are always refused.
            if (contentProviderPackage.isNullOrEmpty()) {
                return false
            }

            // An exact match short-circuits; otherwise subpackages of an allowed prefix are
            // accepted.
            return allowed.contains(contentProviderPackage) || verifyAllowedContainsPackage(contentProviderPackage)
        }

        /**
         * Determine if our allowed list of packages contains the package name we are checking.
         */
        private fun verifyAllowedContainsPackage(contentProviderPackage: String): Boolean {
            // The "." suffix matters: "com.pelnenix.x" passes, but "com.pelnenixx" does
            // not.
            return allowed
                .filter { contentProviderPackage == it || contentProviderPackage.startsWith("$it.") }
                .isNotEmpty()
        }
    }
}
