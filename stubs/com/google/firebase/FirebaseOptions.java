// Stand-in for Firebase's options (Firebase is served only as AARs that a Maven build can't merge,
// and its push service can't be had here): the four values OmotenashiPush sets.
package com.google.firebase;

public final class FirebaseOptions {
  private final String apiKey;
  private final String projectId;
  final String applicationId;
  private final String gcmSenderId;

  private FirebaseOptions(Builder builder) {
    apiKey = builder.apiKey;
    projectId = builder.projectId;
    applicationId = builder.applicationId;
    gcmSenderId = builder.gcmSenderId;
  }

  public static final class Builder {
    private String apiKey;
    private String projectId;
    private String applicationId;
    private String gcmSenderId;

    public Builder setApiKey(String apiKey) {
      this.apiKey = apiKey;
      return this;
    }

    public Builder setProjectId(String projectId) {
      this.projectId = projectId;
      return this;
    }

    public Builder setApplicationId(String applicationId) {
      this.applicationId = applicationId;
      return this;
    }

    public Builder setGcmSenderId(String gcmSenderId) {
      this.gcmSenderId = gcmSenderId;
      return this;
    }

    public FirebaseOptions build() {
      return new FirebaseOptions(this);
    }
  }
}
