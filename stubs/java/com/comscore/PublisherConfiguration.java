// Stand-in for the Comscore analytics library: no Comscore back end is reachable here.
package com.comscore;

/**
 * The publisher a client reports to.
 */
public class PublisherConfiguration {

	final String publisherId;
	final String publisherSecret;

	private PublisherConfiguration(Builder builder) {
		publisherId = builder.publisherId;
		publisherSecret = builder.publisherSecret;
	}

	public static class Builder {

		private String publisherId;
		private String publisherSecret;

		public Builder publisherId(String publisherId) {
			this.publisherId = publisherId;
			return this;
		}

		public Builder publisherSecret(String publisherSecret) {
			this.publisherSecret = publisherSecret;
			return this;
		}

		public PublisherConfiguration build() {
			return new PublisherConfiguration(this);
		}
	}
}
