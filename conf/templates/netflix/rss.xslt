<?xml version="1.0" encoding="UTF-8"?>
<!-- An RSS feed of titles (new releases, top rentals). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <results>
      <xsl:for-each select="/rss/channel/item">
        <movieItem>
          <id><xsl:value-of select="substring-after(substring-after(link, '/Movie/'), '/')"/></id>
          <title><xsl:value-of select="title"/></title>
          <summary><xsl:value-of select="description"/></summary>
        </movieItem>
      </xsl:for-each>
    </results>
  </xsl:template>
</xsl:stylesheet>
