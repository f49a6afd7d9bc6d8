package os.tools.scriptmanager;

import os.tools.utils.SystemTools;

public final class MarketConfig {
    /**
     * containes the kind of market we are going to publist for.
     */
    final static public SystemTools.kindMarket market = SystemTools.kindMarket.GOOGLE;
}
