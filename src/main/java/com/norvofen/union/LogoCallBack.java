package com.norvofen.union;

/**
 * Logo events of Norvofen.startLogo: showLogo with the drawable id and its ARGB background colour,
 * then endLogo once the logo's time is over, or endLogo alone when no logo is shown.
 */
public interface LogoCallBack {

    void showLogo(int drawableId, int argbColor);

    void endLogo();
}
