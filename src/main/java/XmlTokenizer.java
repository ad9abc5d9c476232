/**
 * Pulls one XML token at a time from a string, scanning only up to length. Each next call clears
 * the previous token and then reads one of these: a whitespace run (type 13), a start tag with
 * attributes (type 1, with selfClosing set), an end tag (15), an xml declaration (17) or text up
 * to the next '<' (3). It leaves pos just past the token. It returns false at the end or on any
 * shape it does not accept. The attributes of a start tag stay readable through getAttribute until
 * the next call.
 */
public final class XmlTokenizer
{
  /**
   * The scan limit, used instead of the string's own length.
   */
  public int length;
  
  public int tokenType;
  
  public String tokenName;
  
  public String tokenText;
  
  /**
   * next does not reset this, so it keeps its last value across non-tag tokens.
   */
  public boolean selfClosing;
  
  private String text;
  
  /**
   * Holds the newest attribute first, because addAttribute prepends.
   */
  private Attribute attrs;
  
  private int attrCount;
  
  /**
   * Index of the next unread character; it is public, so callers can read or move it.
   */
  public int pos;
  
  public XmlTokenizer(String str, int len)
  {
    this.text = str;
    this.pos = 0;
    this.length = len;
    this.attrs = null;
    this.attrCount = 0;
  }
  
  /**
   * Takes half-open ranges for the name and the value. A name keeps any spaces before '=', because
   * its range ends at the '=' itself.
   */
  private void addAttribute(int nameStart, int nameEnd, int valueStart, int valueEnd)
  {
    if (this.text == null) {
      return;
    }
    Attribute attr;
    (attr = new Attribute()).name = this.text.substring(nameStart, nameEnd);
    attr.value = this.text.substring(valueStart, valueEnd);
    attr.next = this.attrs;
    this.attrs = attr;
    this.attrCount += 1;
  }
  
  public final boolean next()
  {
    // Token fields and attributes are cleared first, so a false return leaves no token from the
    // previous call.
    this.tokenType = 0;
    this.tokenName = "";
    this.tokenText = "";
    this.attrs = null;
    this.attrCount = 0;
    if ((this.text == null) || (this.pos >= this.length)) {
      return false;
    }
    switch (this.text.charAt(this.pos))
    {
    case '\r': 
    case ' ': 
    case '\t': 
    case '\n': 
      int spaceStart = this.pos;
      do {
        // The whitespace run ends at the first other character, which is left for the next call.
        if ((this.text.charAt(this.pos) != '\r') && (this.text.charAt(this.pos) != '\n') && (this.text.charAt(this.pos) != ' ') && (this.text.charAt(this.pos) != '\t'))
        {
          this.tokenText = this.text.substring(spaceStart, this.pos);
          this.tokenType = 13;
          return true;
        }
        this.pos += 1;
      } while (this.pos < this.length);
      this.tokenText = this.text.substring(spaceStart, this.pos);
      this.tokenType = 13;
      return true;
    case '<': 
      this.pos += 1;
      if (this.pos < this.length) {
        switch (this.text.charAt(this.pos))
        {
        case '/': 
          // Needs room for at least the slash, one name character and '>'.
          if (this.length - this.pos > 2)
          {
            this.pos += 1;
            int closeNameStart = this.pos;
            for (;;)
            {
              if ((this.text.charAt(this.pos) == '\r') || (this.text.charAt(this.pos) == '\n') || (this.text.charAt(this.pos) == ' ') || (this.text.charAt(this.pos) == '\t'))
              {
                // After the name, only whitespace may come before '>'; any other character rejects
                // the end tag.
                int tagNameEnd = this.pos;
                for (;;)
                {
                  if ((this.text.charAt(this.pos) != '\r') && (this.text.charAt(this.pos) != '\n') && (this.text.charAt(this.pos) != ' ') && (this.text.charAt(this.pos) != '\t') && (this.text.charAt(this.pos) != '>')) {
                    return false;
                  }
                  if (this.text.charAt(this.pos) == '>')
                  {
                    this.tokenName = this.text.substring(closeNameStart, tagNameEnd);
                    this.tokenType = 15;
                    this.pos += 1;
                    return true;
                  }
                  this.pos += 1;
                  if (this.pos == this.length) {
                    return false;
                  }
                }
              }
              if (this.text.charAt(this.pos) == '>')
              {
                this.tokenName = this.text.substring(closeNameStart, this.pos);
                this.tokenType = 15;
                this.pos += 1;
                return true;
              }
              this.pos += 1;
              if (this.pos == this.length) {
                return false;
              }
            }
          }
          return false;
        case '?': 
          // Only '<?xml' declarations are recognised; any other '<?' returns false.
          if ((this.length - this.pos > 5) && (this.text.charAt(this.pos + 1) == 'x') && (this.text.charAt(this.pos + 2) == 'm') && (this.text.charAt(this.pos + 3) == 'l'))
          {
            // Skips the target name up to the first whitespace. tokenText then runs from that
            // whitespace up to '?>', so '<?xml a="b"?>' gives ' a="b"'.
            while ((this.text.charAt(this.pos) != '\r') && (this.text.charAt(this.pos) != '\n') && (this.text.charAt(this.pos) != ' ') && (this.text.charAt(this.pos) != '\t')) {
              this.pos += 1;
              if (this.pos == this.length) {
                return false;
              }
            }
            int declStart = this.pos;
            // Stopping at length - 1 keeps pos + 1 in range for the '?>' check.
            while (this.pos < this.length - 1)
            {
              if ((this.text.charAt(this.pos) == '?') && (this.text.charAt(this.pos + 1) == '>'))
              {
                this.tokenText = this.text.substring(declStart, this.pos);
                this.pos += 2;
                this.tokenType = 17;
                return true;
              }
              this.pos += 1;
            }
          }
          return false;
        default: 
          // Start tag: the name runs up to whitespace, '/' or '>'.
          if (this.length - this.pos > 2)
          {
            int tagNameStart = this.pos;
            for (;;)
            {
              if ((this.text.charAt(this.pos) == '\r') || (this.text.charAt(this.pos) == '\n') || (this.text.charAt(this.pos) == ' ') || (this.text.charAt(this.pos) == '\t'))
              {
                this.tokenName = this.text.substring(tagNameStart, this.pos);
                this.tokenType = 1;
                // attributes follow the tag name
                while (this.length - this.pos > 0)
                {
                  // Skips whitespace between attributes; reaching length inside a tag fails the
                  // whole token.
                  for (;;)
                  {
                    if ((this.text.charAt(this.pos) != '\r') && (this.text.charAt(this.pos) != '\n') && (this.text.charAt(this.pos) != ' ') && (this.text.charAt(this.pos) != '\t')) {
                      break;
                    }
                    this.pos += 1;
                    if (this.pos == this.length) {
                      return false;
                    }
                  }
                  // A '/' among the attributes must be followed directly by '>', which marks the
                  // tag as self-closing.
                  if (this.text.charAt(this.pos) == '/')
                  {
                    if (this.length - this.pos <= 1) {
                      return false;
                    }
                    this.pos += 1;
                    if (this.text.charAt(this.pos) == '>')
                    {
                      this.selfClosing = true;
                      this.pos += 1;
                      return true;
                    }
                    return false;
                  }
                  if (this.text.charAt(this.pos) == '>')
                  {
                    this.selfClosing = false;
                    this.pos += 1;
                    return true;
                  }
                  int attrNameStart = this.pos;
                  // The attribute name is everything up to '='; a '>' before any '=' rejects the
                  // tag.
                  while (this.text.charAt(this.pos) != '=')
                  {
                    if (this.text.charAt(this.pos) == '>') {
                      return false;
                    }
                    this.pos += 1;
                    if (this.pos == this.length) {
                      return false;
                    }
                  }
                  int attrNameEnd = this.pos;
                  this.pos += 1;
                  if (this.pos == this.length) {
                    return false;
                  }
                  // Only whitespace may sit between '=' and the opening quote.
                  while ((this.text.charAt(this.pos) != '"') && (this.text.charAt(this.pos) != '\'')) {
                    if ((this.text.charAt(this.pos) != '\r') && (this.text.charAt(this.pos) != '\n') && (this.text.charAt(this.pos) != ' ') && (this.text.charAt(this.pos) != '\t')) {
                      return false;
                    }
                    this.pos += 1;
                    if (this.pos == this.length) {
                      return false;
                    }
                  }
                  // Either quote character opens a value, and only the same character closes it,
                  // so a="it's" keeps its apostrophe.
                  char quote = this.text.charAt(this.pos);
                  int quotePos = this.pos;
                  this.pos += 1;
                  if (this.pos == this.length) {
                    return false;
                  }
                  while (this.text.charAt(this.pos) != quote)
                  {
                    this.pos += 1;
                    if (this.pos == this.length) {
                      return false;
                    }
                  }
                  this.pos += 1;
                  // The value range excludes both quotes: it runs from quotePos + 1 to the closing
                  // quote at pos - 1.
                  addAttribute(attrNameStart, attrNameEnd, quotePos + 1, this.pos - 1);
                }
                // Running out of input before '>' fails the tag even though its attributes were
                // already stored.
                return false;
              }
              // A '/' directly after the name must be followed by '>', as in '<br/>'.
              if (this.text.charAt(this.pos) == '/')
              {
                if (this.length - this.pos <= 1) {
                  return false;
                }
                int tagNameEnd = this.pos;
                this.pos += 1;
                if (this.text.charAt(this.pos) == '>')
                {
                  this.selfClosing = true;
                  this.tokenName = this.text.substring(tagNameStart, tagNameEnd);
                  this.tokenType = 1;
                  this.pos += 1;
                  return true;
                }
                return false;
              }
              if (this.text.charAt(this.pos) == '>')
              {
                this.selfClosing = false;
                this.tokenName = this.text.substring(tagNameStart, this.pos);
                this.tokenType = 1;
                this.pos += 1;
                return true;
              }
              this.pos += 1;
              if (this.pos == this.length) {
                return false;
              }
            }
          }
          return false;
        }
      }
      return false;
    }
    // Text token: characters up to the next '<', which is left for the next call. Text that
    // reaches length with no '<' returns false with pos at length.
    if (this.pos < this.length)
    {
      int textStart = this.pos;
      while (this.text.charAt(this.pos) != '<')
      {
        this.pos += 1;
        if (this.pos == this.length) {
          return false;
        }
      }
      this.tokenText = this.text.substring(textStart, this.pos);
      this.tokenType = 3;
      return true;
    }
    return false;
  }
  
  /**
   * Returns the first match in list order, which is the last one written in the tag, so a repeated
   * name gives its final value. A missing name gives an empty string, not null.
   */
  public final String getAttribute(String name)
  {
    for (Attribute i = this.attrs; i != null; i = i.next) {
      if ((i.name != null) && (i.name.equals(name))) {
        return i.value;
      }
    }
    return "";
  }
  
  /**
   * A node of the singly linked attribute list that addAttribute builds for the current tag.
   */
  private final class Attribute
  {
    String name;
    String value;
    Attribute next;
    
    private Attribute() {}
  }
}
