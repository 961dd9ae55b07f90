// Stand-in for the Flutter embedding's FlutterFragment: only the delegate flag the app reads.
package io.flutter.embedding.android;

import androidx.fragment.app.Fragment;

/**
 * Shows no Flutter view, unlike Flutter's FlutterFragment.
 */
public class FlutterFragment extends Fragment {
    public final Delegate delegate = new Delegate();

    public static class Delegate {
        public boolean isFlutterEngineFromHost;
    }
}
