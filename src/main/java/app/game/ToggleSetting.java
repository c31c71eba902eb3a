/*
 * Plain data holder for a two-state setting: the entity and attribute it targets, a name, the
 * float values for its off and on states, and a display label and caption. The getters and setters
 * do no checking. toString prints the name, attribute, both values and the entity, but leaves out
 * the label and caption.
 */
package app.game;

public class ToggleSetting {

    public GameEntity entity;
    public String attribute;
    public String name;
    public float offValue;
    public float onValue;
    public String label;
    public String caption;

    public GameEntity getEntity() {
        return entity;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getName() {
        return name;
    }

    public float getOffValue() {
        return offValue;
    }

    public String getLabel() {
        return label;
    }

    public float getOnValue() {
        return onValue;
    }

    public String getCaption() { return caption; }

    public void setEntity(GameEntity entity) {
        this.entity = entity;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOffValue(float offValue) {
        this.offValue = offValue;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setOnValue(float onValue) {
        this.onValue = onValue;
    }

    public void setCaption( String caption ) {
        this.caption = caption;
    }

    @Override
    public String toString() {
        // A null entity prints as "null" through string concatenation.
        return "name: "+name+", attr: "+attribute+", off: "+offValue + ", on: "+onValue+", entity: "+entity;
    }
}
