/*
 * Xposed entry point: when any package other than the module's own loads, it logs the module
 * version and prepares DexKitFinder with that package's class loader. It then installs each hook
 * class in a fixed order, passing the module instance and the same class loader to each. The hook
 * classes share nothing through this class; it only sequences their setup.
 */
package com.hg.cleanplay;

import com.hg.cleanplay.dexkit.DexKitFinder;
import com.hg.cleanplay.hook.AdBlockHook;
import com.hg.cleanplay.hook.AutoPlayHook;
import com.hg.cleanplay.hook.CleanPlayHook;
import com.hg.cleanplay.hook.ExtraEntryHook;
import com.hg.cleanplay.hook.FullRedPacketHook;
import com.hg.cleanplay.hook.HomeAutoPlayHook;
import com.hg.cleanplay.hook.HomeCleanHook;
import com.hg.cleanplay.hook.IdleKillHook;
import com.hg.cleanplay.hook.KeywordBlockHook;
import com.hg.cleanplay.hook.LaunchHook;
import com.hg.cleanplay.hook.PlayerFsHook;
import com.hg.cleanplay.hook.QualityLockHook;
import com.hg.cleanplay.hook.RedPacketHook;
import com.hg.cleanplay.hook.SettingsInjectionHook;
import com.hg.cleanplay.hook.StatusBarHook;
import com.hg.cleanplay.hook.TabHideHook;
import com.hg.cleanplay.hook.VideoFilterHook;
import com.hg.cleanplay.util.LogUtil;

import io.github.libxposed.api.XposedModule;

/**
 * 模块入口（META-INF/xposed/java_init.list）：目标 App 包加载后先准备 DexKitFinder，再安装所有 Hook。
 */
public class CleanPlayModule extends XposedModule {

    @Override
    public void onPackageLoaded(String packageName, ClassLoader classLoader) {
        // The module's own application id is skipped, so no hooks are installed into the module's
        // process.
        if (BuildConfig.APPLICATION_ID.equals(packageName)) return;
        LogUtil.i("CleanPlay " + BuildConfig.VERSION_NAME + " 加载于 " + packageName);
        // Must come before every hook call below: DexKitFinder's getters stay null until init has
        // finished.
        DexKitFinder.init(classLoader);
        CleanPlayHook.hook(this, classLoader);
        StatusBarHook.hook(this, classLoader);
        PlayerFsHook.hook(this, classLoader);
        FullRedPacketHook.hook(this, classLoader);
        QualityLockHook.hook(this, classLoader);
        HomeCleanHook.hook(this, classLoader);
        RedPacketHook.hook(this, classLoader);
        VideoFilterHook.hook(this, classLoader);
        AdBlockHook.hook(this, classLoader);
        LaunchHook.hook(this, classLoader);
        HomeAutoPlayHook.hook(this, classLoader);
        AutoPlayHook.hook(this, classLoader);
        KeywordBlockHook.hook(this, classLoader);
        IdleKillHook.hook(this, classLoader);
        TabHideHook.hook(this, classLoader);
        ExtraEntryHook.hook(this, classLoader);
        SettingsInjectionHook.hook(this, classLoader);
    }
}
