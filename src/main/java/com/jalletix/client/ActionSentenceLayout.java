/*
 * Lays out sentence parts into positioned runs on rows no wider than a limit, measuring text with
 * a caller-supplied width function.
 */
package com.jalletix.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

final class ActionSentenceLayout{
    /**
     * A span of one part's text placed at x on the given row; width is its measured size.
     */
    record Run(String text,String field,int x,int row,int width){}
    private ActionSentenceLayout(){}
    /**
     * Greedy fill: a part that fits goes on the current row whole. A field part too long for the
     * rest of the row but short enough for a full row moves to the next row instead of splitting.
     * Otherwise text breaks after the last whitespace that fits, or at the widest prefix; a row
     * start always takes at least one code point even if wider than limit. Leading whitespace is
     * dropped at row starts.
     */
    static List<Run> wrap(List<ActionPresentation.Part> parts,int limit,ToIntFunction<String> width){if(limit<1)throw new IllegalArgumentException("Sentence width must be positive");var runs=new ArrayList<Run>();int x=0;int row=0;for(var part:parts){String rest=part.text();while(!rest.isEmpty()){if(x==0)rest=rest.stripLeading();if(rest.isEmpty())break;if(width.applyAsInt(rest)<=limit-x){int used=width.applyAsInt(rest);runs.add(new Run(rest,part.field(),x,row,used));x+=used;break;}if(x>0&&part.field()!=null&&width.applyAsInt(rest)<=limit){x=0;row++;continue;}int end=0;int lastSpace=0;while(end<rest.length()){int next=end+Character.charCount(rest.codePointAt(end));if(width.applyAsInt(rest.substring(0,next))>limit-x)break;end=next;if(Character.isWhitespace(rest.codePointBefore(end)))lastSpace=end;}if(end==0){if(x>0){x=0;row++;continue;}end=Character.charCount(rest.codePointAt(0));}else if(lastSpace>0)end=lastSpace;String text=rest.substring(0,end);runs.add(new Run(text,part.field(),x,row,Math.min(limit-x,width.applyAsInt(text))));rest=rest.substring(end);x=0;row++;}}return List.copyOf(runs);}
}
