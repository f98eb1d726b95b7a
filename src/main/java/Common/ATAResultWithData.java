package Common;

import java.io.Serializable;

public class ATAResultWithData implements Serializable {
}
