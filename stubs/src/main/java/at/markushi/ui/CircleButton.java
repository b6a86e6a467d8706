/*
 * Stand-in for at.markushi.ui.CircleButton (markushi's round button library, served by no
 * registry): a plain button view. The app only finds it by id and sets its click listener.
 */
package at.markushi.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CircleButton extends Button {

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
