/*
 * Gives one repo's entries, by name, as a mutable HashMap.
 */
package gsdk.impl.core.DEFAULT

interface RepoMapProvider {
    fun getRepoMap(repo: String): HashMap<String, Any>
}
