package com.braledex.fenghuang.proprietary;

/**
 * Parser of the Fenghuang engine's proprietary format. The console names it only as a parameter
 * type of HTMLBuilder.build and never calls it, so it has no members.
 */
public class SLABCSParser {
}
