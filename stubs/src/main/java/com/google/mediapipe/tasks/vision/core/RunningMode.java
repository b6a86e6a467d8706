// Stand-in for MediaPipe's RunningMode (tasks-vision AAR): only synchronous single images here.
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
    IMAGE
}
