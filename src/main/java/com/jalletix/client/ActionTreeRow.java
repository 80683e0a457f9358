/*
 * Draws one row of a collapsible action tree as a 20-pixel-high button whose click runs the
 * supplied callback. Depth, selection and expand state are fixed per instance. The static
 * disclosure helpers share the arrow's position, so the drawn arrow and the click zone stay
 * aligned.
 */
package com.jalletix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class ActionTreeRow extends Button{
    private final int depth;private final boolean selected;private final boolean expandable;private final boolean collapsed;
    /**
     * The tooltip repeats the label and, for expandable rows, adds a hint on how to expand or
     * collapse.
     */
    ActionTreeRow(int x,int y,int width,int depth,String label,boolean selected,boolean expandable,boolean collapsed,Runnable select){super(x,y,width,20,Component.m_237113_(label),button->select.run(),f_252438_);this.depth=depth;this.selected=selected;this.expandable=expandable;this.collapsed=collapsed;m_257544_(Tooltip.m_257550_(Component.m_237113_(label+(expandable?"\n"+(collapsed?"Expand":"Collapse")+": click the arrow or use Left/Right/Space.":""))));}
    /**
     * Ten pixels of indent per level after a 6-pixel margin: rowX 0 at depth 2 gives 26.
     */
    static int disclosureX(int rowX,int depth){return rowX+6+depth*10;}
    /**
     * A 14-pixel-wide zone from three pixels left of the arrow, so depth 0 at rowX 0 covers 3 to
     * 10.
     */
    static boolean disclosureHit(double mouseX,int rowX,int depth){int x=disclosureX(rowX,depth);return mouseX>=x-3&&mouseX<x+11;}
    /**
     * A guide line is drawn for each ancestor level at that level's arrow position plus 3. The
     * arrow is five one-pixel slices shrinking by two each step: vertical slices pointing right
     * when collapsed, horizontal ones pointing down when expanded. Label text starts 13 pixels
     * after the arrow and is trimmed to keep a 5-pixel right margin, never to a negative width.
     */
    @Override public void m_87963_(GuiGraphics graphics,int mouseX,int mouseY,float partialTick){int x=m_252754_();int y=m_252907_();int width=m_5711_();graphics.m_280509_(x,y,x+width,y+20,selected?0xFF345D46:m_198029_()?0xFF2B4437:0xFF1F3028);if(m_93696_()){graphics.m_280509_(x,y,x+width,y+1,0xFF9BD7B2);graphics.m_280509_(x,y+19,x+width,y+20,0xFF9BD7B2);}int disclosureX=disclosureX(x,depth);for(int level=0;level<depth;level++){int guide=disclosureX(x,level)+3;graphics.m_280509_(guide,y,guide+1,y+20,0xFF365343);}if(depth>0)graphics.m_280509_(disclosureX-7,y+10,disclosureX-1,y+11,0xFF52745F);if(expandable){int color=disclosureHit(mouseX,x,depth)&&f_93622_?0xFFFFFFFF:0xFFB8DCC5;for(int cell=0;cell<5;cell++)if(collapsed)graphics.m_280509_(disclosureX+cell,y+6+cell,disclosureX+cell+1,y+15-cell,color);else graphics.m_280509_(disclosureX-1+cell,y+8+cell,disclosureX+8-cell,y+9+cell,color);}Font font=Minecraft.m_91087_().f_91062_;int textX=disclosureX+13;graphics.m_280488_(font,font.m_92834_(m_6035_().getString(),Math.max(0,x+width-textX-5)),textX,y+6,selected?0xFFF1FFF6:0xFFCCDCD2);}
}
