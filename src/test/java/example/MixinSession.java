package example;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/** The mixin step before any test loads a mod or stub class; the side is the surefire run's (pom.xml). */
public class MixinSession implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            MixinHost.start(!"server".equals(System.getProperty("host.side")));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
