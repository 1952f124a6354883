/*
 * Carries the public key, in the base64 form the game gives, to the Catappult billing at start.
 */
package games.my.mrgs.billing.catappult

class MRGSCatappultBillingParams(val base64PublicKey: String)
