/*
 * Provides the screen for picking an action type and editing its values, switching between five
 * views (the action sentence, a category list, a group list, a searchable action list and a
 * parameter list) that all rebuild the widgets from the shared `view`, `page` and selection
 * fields. Browsing narrows by `category`, `subcategory` and `search` through `ActionPresentation`;
 * choosing an entry calls `draft.select` and returns to the sentence view. Edits go through
 * `ActionParameterScreen` against `draft.action()`, and nothing reaches the spell until `apply`
 * hands the result to `parent`.
 */
package com.jalletix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalletix.custom.ActionCatalog;
import com.jalletix.custom.StepValues;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;

final class ActionFieldsScreen extends BookScreen {
    private enum View { ACTION, CATEGORIES, SUBCATEGORIES, BROWSE, PARAMETERS }

    /**
     * `sentence` keeps the wrapped runs from the last sentence build so rendering can draw the
     * plain-text runs that have no button.
     */
    private final SpellEditorScreen parent; private final ActionDraft draft; private View view; private String category, subcategory, search=""; private int page, pages=1, sentencePage, sentencePages=1; private boolean chosen; private List<ActionSentenceLayout.Run> sentence=List.of();
    ActionFieldsScreen(SpellEditorScreen parent, JsonObject action) { this(parent, new ActionDraft(parent.actions, parent.variables, action)); }
    ActionFieldsScreen(SpellEditorScreen parent, JsonArray destination) { this(parent, ActionDraft.adding(parent.actions, parent.variables, destination)); }
    /**
     * An existing action opens straight on its sentence with its category and group filled in,
     * while a new one starts in the action list filtered to "All".
     */
    private ActionFieldsScreen(SpellEditorScreen parent, ActionDraft draft) { super("Configure action"); this.parent=parent; this.draft=draft; chosen=!draft.isNew(); view=chosen?View.ACTION:View.BROWSE; category=chosen?draft.entry().category():"All"; subcategory=chosen?ActionPresentation.subcategory(draft.entry()):"All"; }

    /**
     * Builds the widgets for the current view; only the list view gets a search box, and typing
     * there refreshes just the buttons instead of the whole screen.
     */
    @Override protected void m_7856_() {
        super.m_7856_(); addSelectors();
        if (view==View.BROWSE) { EditBox s=input("Search all actions",search,left,100,span,v->{search=v;page=0;rebuildResults();}); s.m_257771_(Component.m_237113_("Search all actions...")); addResults(); }
        else if (view==View.ACTION) addSentence(); else addResults();
        addFooter();
    }
    /**
     * For an action that already exists, all three selectors are disabled, so its type can't be
     * changed here.
     */
    private void addSelectors() { int half=(span-4)/2; Button c=button("Category: "+category,left,40,half,()->changeView(View.CATEGORIES)), gr=button("Group: "+subcategory,left+half+4,40,half,()->changeView(View.SUBCATEGORIES)), a=button("Action: "+(chosen?draft.entry().label():"Choose an action..."),left,64,span,()->changeView(View.BROWSE)); if (!draft.isNew()) { a.f_93623_=false; gr.f_93623_=false; c.f_93623_=false; a.m_257544_(Tooltip.m_257550_(Component.m_237113_("Edit this action's values below. Add a new action to choose a different type."))); } }
    /**
     * Resets the page and status on every switch; when returning to the sentence, category and
     * group are synced back to the chosen entry.
     */
    private void changeView(View view) { this.view=view; page=0; status=""; if (view==View.ACTION && chosen) { category=draft.entry().category(); subcategory=ActionPresentation.subcategory(draft.entry()); } m_232761_(); }
    /**
     * Removes only `Button` children, so the search box keeps its text and focus while typing,
     * then re-adds every button in the same order as the full build.
     */
    private void rebuildResults() { List.copyOf(m_6702_()).stream().filter(Button.class::isInstance).forEach(this::m_169411_); addSelectors(); addResults(); addFooter(); }
    private void addResults() {
        record Choice(String label, Runnable choose) {}
        List<Choice> choices=new ArrayList<>();
        // The parameter list shows each field's stored value, or its default when the action has
        // no entry for that name.
        switch (view) { case CATEGORIES->ActionPresentation.categories().forEach(c->choices.add(new Choice(c,()->{category=c;subcategory="All";search="";changeView(View.BROWSE);}))); case SUBCATEGORIES->ActionPresentation.subcategories(category).forEach(s->choices.add(new Choice(s,()->{subcategory=s;search="";changeView(View.BROWSE);}))); case BROWSE->ActionPresentation.search(category,subcategory,search).forEach(e->choices.add(new Choice(e.label()+"  ["+e.category()+" / "+ActionPresentation.subcategory(e)+"]",()->{draft.select(e.type());chosen=true;category=e.category();subcategory=ActionPresentation.subcategory(e);sentencePage=0;changeView(View.ACTION);}))); case PARAMETERS->ActionPresentation.visibleFields(draft.entry(),draft.action(),parent.variables).forEach(f->choices.add(new Choice(f.label()+": "+ActionPresentation.friendlyField(f.name(),ActionPresentation.value(draft.action().has(f.name())?draft.action().get(f.name()):f.defaultValue())),()->edit(f)))); case ACTION->{} }
        // Rows start lower in the list view to leave room for the search box. Example: height 300
        // gives (300-71-123)/22 = 4 rows, so 9 choices make (9+3)/4 = 3 pages, and `page` is
        // clamped when results shrink.
        int start=view==View.BROWSE?123:100, rows=Math.max(1,(f_96544_-71-start)/22); pages=Math.max(1,(choices.size()+rows-1)/rows); page=Math.min(page,pages-1);
        // `i%rows` places each choice in its slot on the current page.
        for (int i=page*rows;i<Math.min(choices.size(),(page+1)*rows);i++) { Choice choice=choices.get(i); button(choice.label(),left,start+(i%rows)*22,span,choice.choose()); }
        status=choices.isEmpty()?"No matching choices. Try a different search or category.":"";
        // The arrows are disabled at the first and last pages, and "Back to action" only works
        // once a type has been chosen.
        button("<",left,f_96544_-67,26,()->{page--;m_232761_();}).f_93623_=page>0; button(">",left+30,f_96544_-67,26,()->{page++;m_232761_();}).f_93623_=page+1<pages; button("Back to action",left+span-126,f_96544_-67,126,()->changeView(View.ACTION)).f_93623_=chosen;
    }

    /**
     * Sentence lines per page, at least one; height 300 gives (300-184)/13 = 8.
     */
    private int sentenceRows() { return Math.max(1,(f_96544_-184)/13); }
    /**
     * Row count comes from the last run's row. Only field runs with visible text on the current
     * page become links, and a run naming a field the entry lacks throws. With 20 rows and 8 per
     * page there are 3 pages, and the next button wraps from the last page back to the first.
     */
    private void addSentence() { sentence=ActionSentenceLayout.wrap(ActionPresentation.sentence(draft.entry(),draft.action(),parent.variables),span-12,f_96547_::m_92895_); int rows=sentence.isEmpty()?1:sentence.get(sentence.size()-1).row()+1; sentencePages=Math.max(1,(rows+sentenceRows()-1)/sentenceRows()); sentencePage=Math.min(sentencePage,sentencePages-1); for (ActionSentenceLayout.Run run:sentence) if (visible(run) && run.field()!=null && !run.text().isBlank()) { ActionCatalog.Field field=draft.entry().fields().stream().filter(f->f.name().equals(run.field())).findFirst().orElseThrow(); SentenceLink link=new SentenceLink(left+6+run.x(),sentenceY(run),Math.max(1,run.width()),field.label(),run.text(),()->edit(field)); link.m_257544_(Tooltip.m_257550_(Component.m_237113_(field.label()+": "+ActionPresentation.value(draft.action().has(field.name())?draft.action().get(field.name()):field.defaultValue())))); m_142416_(link); } int fields=ActionPresentation.visibleFields(draft.entry(),draft.action(),parent.variables).size(); button("All parameters ("+fields+")",left,f_96544_-67,sentencePages>1?span-78:span,()->changeView(View.PARAMETERS)).f_93623_=fields>0; if (sentencePages>1) button((sentencePage+1)+"/"+sentencePages+" >",left+span-74,f_96544_-67,74,()->{sentencePage=(sentencePage+1)%sentencePages;m_232761_();}).m_257544_(Tooltip.m_257550_(Component.m_237113_("Next part of the action sentence"))); }
    /**
     * A run shows when its row falls in the current page's band of rows.
     */
    private boolean visible(ActionSentenceLayout.Run run) { return run.row()/sentenceRows()==sentencePage; }
    private int sentenceY(ActionSentenceLayout.Run run) { return 107+(run.row()%sentenceRows())*13; }
    /**
     * The callback only sets a status message; the draft's action object is what the parameter
     * screen changes.
     */
    private void edit(ActionCatalog.Field field) { f_96541_.m_91152_(new ActionParameterScreen(this,draft.action(),parent.variables,draft.entry(),field,parent.handles(),parent.timerNames(),draft.stepCounts(),()->status="Parameter updated. Apply to keep this action.")); }

    /**
     * Draws a field value as underlined link text in place of a normal button.
     */
    private final class SentenceLink extends Button {
        private final String value;
        /**
         * The button's message combines field label and value, but only `value` is drawn.
         */
        SentenceLink(int x,int y,int width,String field,String value,Runnable edit) { super(x,y,width,12,Component.m_237113_(field+": "+value),b->edit.run(),f_252438_); this.value=value; }
        @Override public void m_87963_(GuiGraphics graphics,int mouseX,int mouseY,float partialTicks) {
            // Hovering brightens the text and adds a highlight box behind it.
            int colour=m_198029_()?0xc6f8ff:0x65ddef;
            if (m_198029_()) graphics.m_280509_(m_252754_()-1,m_252907_(),m_252754_()+m_5711_()+1,m_252907_()+12,0xb043655d);
            // The underline is measured on the value without trailing spaces, and
            // `0xff000000|colour` makes the line fully opaque.
            graphics.m_280488_(f_96547_,value,m_252754_(),m_252907_()+1,colour); graphics.m_280509_(m_252754_(),m_252907_()+10,m_252754_()+f_96547_.m_92895_(value.stripTrailing()),m_252907_()+11,0xff000000|colour);
        }
    }
    /**
     * Apply is disabled until an action type is chosen; Cancel uses the same close path as leaving
     * the screen.
     */
    private void addFooter() { button("Apply",left,f_96544_-29,(span-4)/2,this::apply).f_93623_=chosen; button("Cancel",left+(span+4)/2,f_96544_-29,(span-4)/2,this::m_7379_); }
    /**
     * The sound check is skipped when source or sound holds a step value. Any
     * `IllegalArgumentException` from it or from `draft.apply` becomes the status text and keeps
     * this screen open.
     */
    private void apply() { try { if (draft.entry().type().equals("playSound") && !StepValues.isStep(draft.action().get("source")) && !StepValues.isStep(draft.action().get("sound")) && !SoundChoices.isAvailable(ActionPresentation.resolvedText(draft.action(),parent.variables,"source","event"),ActionPresentation.resolvedText(draft.action(),parent.variables,"sound",""))) throw new IllegalArgumentException("Sound unavailable. Enable its resource pack or choose a valid sound."); JsonObject action=draft.apply(); parent.reveal(action); parent.receiveStatus("Action applied. Save to keep this spell."); f_96541_.m_91152_(parent); } catch (IllegalArgumentException error) { status=error.getMessage(); } }
    /**
     * With unsaved draft changes, a confirmation asks first; "Keep editing" returns to this same
     * instance, so its state is kept.
     */
    @Override public void m_7379_() { if (!draft.dirty()) f_96541_.m_91152_(parent); else f_96541_.m_91152_(new ConfirmScreen(discard->f_96541_.m_91152_(discard?parent:this),Component.m_237113_("Discard action changes?"),Component.m_237113_("Use Apply to keep changes in your spell."),Component.m_237113_("Discard"),Component.m_237113_("Keep editing"))); }
    /**
     * In the sentence view, the plain-text runs are drawn here because only field runs became
     * buttons; other views show the page counter instead.
     */
    @Override public void m_88315_(GuiGraphics graphics,int mouseX,int mouseY,float partialTick) { super.m_88315_(graphics,mouseX,mouseY,partialTick); String help=switch(view){case CATEGORIES->"Choose an action category"; case SUBCATEGORIES->"Choose a group within "+category; case BROWSE->search.isBlank()?"Choose an action, or search every category":"Search results from every category"; case PARAMETERS->"Choose a parameter to edit"; case ACTION->"Click an underlined value to edit";}; label(graphics,help,left,89,span,0xadcab9); if (view==View.ACTION) { for (ActionSentenceLayout.Run run:sentence) if (visible(run) && run.field()==null) graphics.m_280488_(f_96547_,run.text(),left+6+run.x(),sentenceY(run)+1,0xe1f1e5); } else label(graphics,page+1+" / "+pages,left+64,f_96544_-61,span-194,0xadcab9); }
}
