package net.jalvovia.headers;

/**
 * A header field made of a name and a value.
 */
public class Header {
	 /**
	  * Both fields are final, so a header never changes once built.
	  */
	 private final String name;
	 private final String value;

	 /**
	  * Package-private, so only this package builds headers; neither name nor value is checked for
	  * null.
	  */
	 Header(final String name, final String value) {
	    super();
	    this.name = name;
	    this.value = value;
	 }

	 public String getName() {
	    return this.name;
	 }

	 public String getValue() {
	    return this.value;
	 }

	 @Override public String toString() {
	   // A null name or value prints as "null".
	   return this.name + ": " + this.value;
	 }
}
