/*
 * Holds one quest's display and progress settings, read from a QuestCategory and QuestProgress
 * annotation pair, with fixed defaults when either annotation is null. The constructor copies the
 * values into final fields once, so the getters never go back to the annotations.
 * createSyncedInstance rebuilds the pair as anonymous implementations from plain values, so the
 * same constructor works where there is no annotated method. Such instances have a null
 * questMethod.
 */
package net.eltario.familiarsreimaginedapi.familiars.quest;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import net.eltario.familiarsreimaginedapi.familiars.util.annotation.QuestCategory;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.QuestProgress;

public class QuestMetadata {
    private final String questId;
    private final QuestCategory categoryAnnotation;
    private final QuestProgress progressAnnotation;
    private final Method questMethod;
    
    /**
     * These are copied at construction. When an annotation is null they take the defaults below
     * rather than staying unset.
     */
    private final String categoryValue;
    private final int color;
    private final int currentInt;
    private final int targetInt;
    private final String targetString;
    private final boolean useNoCompletion;
    private final boolean intxInt_String;
    private final boolean string_IntxInt;
    
    public QuestMetadata(String questId, QuestCategory categoryAnnotation, QuestProgress progressAnnotation, Method questMethod) {
        this.questId = questId;
        this.categoryAnnotation = categoryAnnotation;
        this.progressAnnotation = progressAnnotation;
        this.questMethod = questMethod;
        
        if (categoryAnnotation != null) {
            this.categoryValue = categoryAnnotation.value();
            this.color = categoryAnnotation.titleColor();
            this.useNoCompletion = categoryAnnotation.ManualCompletionCheckItemQuest();
        } else {
            this.categoryValue = "emptyQuest";
            this.color = 0xFFFFFF;
            this.useNoCompletion = false;
        }
        
        if (progressAnnotation != null) {
            this.currentInt = progressAnnotation.currentInt();
            this.targetInt = progressAnnotation.targetInt();
            this.targetString = progressAnnotation.targetString();
            this.intxInt_String = progressAnnotation.IntxInt_String();
            this.string_IntxInt = progressAnnotation.String_IntxInt();
        } else {
            // Without progress data, the defaults are 0 current, -1 target and "empty" as the
            // target string, with both format flags off.
            this.currentInt = 0;
            this.targetInt = -1;
            this.targetString = "empty";
            this.intxInt_String = false;
            this.string_IntxInt = false;
        }
    }
    
    /**
     * Each argument is returned unchanged by the matching annotation method, so the constructor
     * stores it as given. For example, color 0x55FF55 gives getColor() 0x55FF55. standalone()
     * always returns false, since no parameter feeds it. categoryValue should not be null, because
     * isNoCompletionItemQuest calls equals on it.
     */
    public static QuestMetadata createSyncedInstance(String questId, String categoryValue, int color,
                                                     int currentInt, int targetInt, String targetString,
                                                     boolean useNoCompletion, boolean intxInt_String, boolean string_IntxInt) {
        QuestCategory category = new QuestCategory() {
            @Override
            public Class<? extends Annotation> annotationType() {
                return QuestCategory.class;
            }
            
            @Override
            public String value() {
                return categoryValue;
            }
            
            @Override
            public int titleColor() {
                return color;
            }
            
            @Override
            public boolean ManualCompletionCheckItemQuest() {
                return useNoCompletion;
            }
            
            @Override
            public boolean standalone() {
                return false;
            }
        };
        
        QuestProgress progress = new QuestProgress() {
            @Override
            public Class<? extends Annotation> annotationType() {
                return QuestProgress.class;
            }
            
            @Override
            public int currentInt() {
                return currentInt;
            }
            
            @Override
            public int targetInt() {
                return targetInt;
            }
            
            @Override
            public String targetString() {
                return targetString;
            }
            
            @Override
            public boolean IntxInt_String() {
                return intxInt_String;
            }
            
            @Override
            public boolean String_IntxInt() {
                return string_IntxInt;
            }
        };
        
        // No reflected method exists for values built this way, so getQuestMethod returns null on
        // these instances.
        return new QuestMetadata(questId, category, progress, null);
    }
    
    public String getQuestId() {
        return questId;
    }
    
    public QuestCategory getCategoryAnnotation() {
        return categoryAnnotation;
    }
    
    public QuestProgress getProgressAnnotation() {
        return progressAnnotation;
    }
    
    public Method getQuestMethod() {
        return questMethod;
    }
    
    public String getCategoryValue() {
        return categoryValue;
    }
    
    public int getColor() {
        return color;
    }
    
    public int getCurrentInt() {
        return currentInt;
    }
    
    public int getTargetInt() {
        return targetInt;
    }
    
    public String getTargetString() {
        return targetString;
    }
    
    public boolean getUseNoCompletion() {
        return useNoCompletion;
    }
    
    public boolean isIntxInt_String() {
        return intxInt_String;
    }
    
    public boolean isString_IntxInt() {
        return string_IntxInt;
    }
    
    /**
     * Both conditions are needed. For example, "itemQuest" with the flag false gives false, and so
     * does any other category with the flag true.
     */
    public boolean isNoCompletionItemQuest() {
        return categoryValue.equals("itemQuest") && useNoCompletion;
    }
}
