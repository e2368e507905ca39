// Stand-in for the admatrix ad SDK: the colours of an ad template (colour and drawable resource ids).
package com.android.library.admatrix.template;

public class TemplateStyle {
    public int backgroundColor, cardColor, titleColor, headerColor, bodyColor, dividerColor;
    public int appNameColor, descriptionColor, buttonColor, buttonBackground;

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setCardColor(int color) {
        cardColor = color;
    }

    public void setTitleColor(int color) {
        titleColor = color;
    }

    public void setHeaderColor(int color) {
        headerColor = color;
    }

    public void setBodyColor(int color) {
        bodyColor = color;
    }

    public void setDividerColor(int color) {
        dividerColor = color;
    }

    public void setAppNameColor(int color) {
        appNameColor = color;
    }

    public void setDescriptionColor(int color) {
        descriptionColor = color;
    }

    public void setButtonColor(int color) {
        buttonColor = color;
    }

    public void setButtonBackground(int drawable) {
        buttonBackground = drawable;
    }
}
