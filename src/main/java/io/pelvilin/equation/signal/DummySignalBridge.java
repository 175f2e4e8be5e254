package io.pelvilin.equation.signal;

import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.StoryService;
import io.pelvilin.equation.user.UserService;
import java.util.Map;
import org.whispersystems.signalservice.api.SignalServiceDataStore;

/** The bridge of test mode (config testMode): it never touches the network. */
public class DummySignalBridge extends SignalBridge {

    public DummySignalBridge(EquationManager equationManager, Map<String, Object> config, SignalServiceDataStore rootStore,
            StoryService storyService, UserService userService) {
        super(equationManager, config, rootStore, storyService, userService);
    }
}
