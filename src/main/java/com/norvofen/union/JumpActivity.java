/*
 * Subclass of the SDK splash Activity whose only override hands control to
 * Tools.showGameEntryActivity and then calls finish, so the splash screen does not stay on the
 * back stack.
 */
package com.norvofen.union;

import com.norvofen.union.platform.Tools;
import com.tygrm.sdk.core.TYRSplashActivity;

/**
 * 启动页Activity。
 * splash结束后进入游戏入口Activity并关闭自身。
 */
public class JumpActivity extends TYRSplashActivity {
    @Override
    public void splashFinish() {
        //splash完成后进入游戏
        Tools.showGameEntryActivity(this);
        this.finish();
    }
}
