/*
 * Keeps a Sprite-to-BodyPart map and links each part under the part of its sprite's parent.
 * Attachments that cannot happen yet wait in pending until update retries them; update also
 * animates parented parts and drops dead children and dead entries.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class EntityRegistry {
    private static final int INITIAL_CAPACITY = 10;

    public static Hashtable registry = new Hashtable(INITIAL_CAPACITY);
    public static Vector pending = new Vector(INITIAL_CAPACITY);

    public static void register(Sprite sprite, BodyPart part){ registry.put(sprite, part); }
    
	/**
	 * Returns true once child is added under the part registered for sprite.parent. With retry
	 * set, a missing or unregistered parent queues child in pending. A mirrored child whose new
	 * parent has no child of the same partType is refused and never queued.
	 */
	public static boolean tryAttach(final Sprite sprite, final BodyPart child, boolean retry){
		if(sprite.parent==null){
			if(retry){
				pending.addElement(child);
			}
			return false;
		}
		
		final BodyPart part;
		if((part=(BodyPart) registry.get(sprite.parent))==null){
			if(retry){
				pending.addElement(child);
			}
			return false;
		}
		
		if(child.mirrored && part.findChild(child.partType, false)==null){
			return false;
		}
		
		part.addChild(child);
		// A lastCommand above 200 is passed on to the new child's owner through setState.
		if(part.lastCommand>200){
			child.owner.setState(part.lastCommand);
		}
		return true;
	}

	public static void update(){
		for(int i = 0; i < pending.size(); i++){
			final BodyPart part;
			if((part=(BodyPart) pending.elementAt(i)) != null){
				// retry is false here so a failed attempt adds no second copy. On success, i is
				// decremented so the element shifted into slot i is not skipped.
				if(tryAttach(part.owner, part, false)){
					pending.removeElementAt(i);
					i--;
				}
			}
		}
		
		final Enumeration enumObj=registry.elements();
		while(enumObj.hasMoreElements()){
			final BodyPart part=(BodyPart) enumObj.nextElement();
			if(part.parent!=null){
				part.animate();
			}
			
			// The walk runs from the end, so the shifting below moves only slots that have already
			// been checked.
			if(part.children!=null){
				for(int i=part.children.length-1;i>=0;--i){
					if(part.children[i]!=null && part.children[i].owner.dead){
						part.children[i]=null;
						
						// the children after it move up one slot, so the list stays packed from 0
						for(int j=i;j<part.children.length-1;j++){
							part.children[j]=part.children[j+1];
							part.children[j+1]=null;
						}
					}
				}
			}

			if(part.owner!=null && part.owner.dead){
				registry.remove(part.owner);
			}
		}
	}
}
