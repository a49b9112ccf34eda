/*
 * Declares an empty package-private class with no members.
 */
package galtalix;

class GaltaLix$1 {}
