// Stand-in for MediaPipe's Delegate (tasks-core AAR): where a task runs.
package com.google.mediapipe.tasks.core;

public enum Delegate {
    CPU,
    GPU
}
