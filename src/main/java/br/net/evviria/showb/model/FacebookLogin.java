/*
 * Declares an empty model type with no fields or methods.
 */
package br.net.evviria.showb.model;

public class FacebookLogin {
}
