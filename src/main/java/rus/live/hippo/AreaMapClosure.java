/*
 * Declares an empty package-private class that has no members.
 */
package rus.live.hippo;

class AreaMapClosure {}
