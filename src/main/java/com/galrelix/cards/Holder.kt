/*
 * Declares Holder, an empty class with no members or behaviour.
 */
package com.galrelix.cards

class Holder
