/*
 * Tinker shell Application with every patch type enabled; it hands lifecycle work to
 * MyApplicationLike, which is named by string, so renames must update it.
 */
package com.lanrivel.gimbal;

import com.tencent.tinker.loader.app.TinkerApplication;
import com.tencent.tinker.loader.shareutil.ShareConstants;

public class Application extends TinkerApplication {

    public Application() {
        super(ShareConstants.TINKER_ENABLE_ALL, "com.lanrivel.gimbal.MyApplicationLike",
                "com.tencent.tinker.loader.TinkerLoader", false);
    }

}
